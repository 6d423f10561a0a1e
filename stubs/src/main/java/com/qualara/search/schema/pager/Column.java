/*
 * Stand-in for the platform's search pager type Column: names the field shown at its position
 * among the row cells of a page result.
 */
package com.qualara.search.schema.pager;

public class Column {

	private final String fieldName;

	public Column(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getFieldName() {
		return fieldName;
	}
}
