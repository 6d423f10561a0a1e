/*
 * Stand-in for the platform's search pager type ChildRow: the cells of the child columns for one
 * version of a found item.
 */
package com.qualara.search.schema.pager;

public class ChildRow {

	private final Cell[] cells;

	public ChildRow(Cell[] cells) {
		this.cells = cells;
	}

	public Cell getCell(int index) {
		return cells[index];
	}

	public int getCellCount() {
		return cells.length;
	}
}
