/*
 * Stand-in for the platform's search schema type FreeFormQueryItem: a free-form query text.
 */
package com.qualara.search.schema;

public class FreeFormQueryItem {

	private String value;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
