/*
 * Stand-in for the reporting platform's schema type ValueDescription: a value with its description.
 * A plain bean holding what the callers set and read.
 */
package com.qualara.reporting.ws.schema;

public class ValueDescription {
	private String value;
	private String description;

	public ValueDescription(String value, String description) {
		this.value = value;
		this.description = description;
	}

	public String getValue() {
		return value;
	}

	public String getDescription() {
		return description;
	}
}
