/*
 * Stand-in for the platform's search pager type ChildColumn: names the field shown at its position
 * among the child row cells of a page result.
 */
package com.qualara.search.schema.pager;

public class ChildColumn {

	private final String fieldName;

	public ChildColumn(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getFieldName() {
		return fieldName;
	}
}
