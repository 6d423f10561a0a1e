/*
 * Stand-in for the reporting platform's schema type Property: a name/value property of a data source or a render.
 * A plain bean holding what the callers set and read.
 */
package com.qualara.reporting.ws.schema;

public class Property {
	private String name;
	private String value;

	public Property() {
	}

	public Property(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
