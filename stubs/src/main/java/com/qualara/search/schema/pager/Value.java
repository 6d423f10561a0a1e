/*
 * Stand-in for the platform's search pager type Value: one displayable value of a result cell.
 */
package com.qualara.search.schema.pager;

public class Value {

	private final String display;

	public Value(String display) {
		this.display = display;
	}

	public String getDisplay() {
		return display;
	}
}
