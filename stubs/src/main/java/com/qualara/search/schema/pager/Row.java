/*
 * Stand-in for the platform's search pager type Row: one found item, with its URI, the cells of
 * the columns and its child rows.
 */
package com.qualara.search.schema.pager;

public class Row {

	private final String uri;
	private final Cell[] cells;
	private final ChildRow[] childRows;

	public Row(String uri, Cell[] cells, ChildRow[] childRows) {
		this.uri = uri;
		this.cells = cells;
		this.childRows = childRows;
	}

	public String getUri() {
		return uri;
	}

	public Cell getCell(int index) {
		return cells[index];
	}

	public int getCellCount() {
		return cells.length;
	}

	public ChildRow getChildRow(int index) {
		return childRows[index];
	}

	public int getChildRowCount() {
		return childRows.length;
	}
}
