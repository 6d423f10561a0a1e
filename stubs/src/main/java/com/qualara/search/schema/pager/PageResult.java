/*
 * Stand-in for the platform's search pager type PageResult: one page of search results, with the
 * fields of the columns and child columns and the rows.
 */
package com.qualara.search.schema.pager;

public class PageResult {

	private final Column[] columns;
	private final ChildColumn[] childColumns;
	private final Row[] rows;

	public PageResult(Column[] columns, ChildColumn[] childColumns, Row[] rows) {
		this.columns = columns;
		this.childColumns = childColumns;
		this.rows = rows;
	}

	public Column[] getColumn() {
		return columns;
	}

	public ChildColumn[] getChildColumn() {
		return childColumns;
	}

	public Row getRow(int index) {
		return rows[index];
	}

	public int getRowCount() {
		return rows.length;
	}
}
