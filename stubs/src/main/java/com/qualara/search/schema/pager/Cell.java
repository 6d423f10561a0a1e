/*
 * Stand-in for the platform's search pager type Cell: the values of one field in a result row.
 */
package com.qualara.search.schema.pager;

public class Cell {

	private final Value[] values;

	public Cell(Value... values) {
		this.values = values;
	}

	public Value[] getValue() {
		return values;
	}

	public Value getValue(int index) {
		return values[index];
	}

	public int getValueCount() {
		return values.length;
	}
}
