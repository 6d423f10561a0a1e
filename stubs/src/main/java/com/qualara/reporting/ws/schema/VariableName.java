/*
 * Stand-in for the reporting platform's schema type VariableName: the name (and scope) of a report variable.
 * A plain bean holding what the callers set and read.
 */
package com.qualara.reporting.ws.schema;

public class VariableName {
	private String name;
	private String scope;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}
}
