/*
 * Stand-in for the reporting platform's schema type VariableValue: the values given to (or offered for) one report variable.
 * A plain bean holding what the callers set and read.
 */
package com.qualara.reporting.ws.schema;

public class VariableValue {
	private VariableName variableName;
	private ValueDescription[] values;

	public VariableName getVariableName() {
		return variableName;
	}

	public void setVariableName(VariableName variableName) {
		this.variableName = variableName;
	}

	public ValueDescription[] getValues() {
		return values;
	}

	public void setValues(ValueDescription[] values) {
		this.values = values;
	}
}
