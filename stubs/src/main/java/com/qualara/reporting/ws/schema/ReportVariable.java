/*
 * Stand-in for the reporting platform's schema type ReportVariable: a report variable (prompt): name, data type and prompt properties.
 * A plain bean holding what the callers set and read.
 */
package com.qualara.reporting.ws.schema;

public class ReportVariable {
	private VariableName variableName;
	private String variableDataType;
	private PromptProperties promptProperties;

	public VariableName getVariableName() {
		return variableName;
	}

	public void setVariableName(VariableName variableName) {
		this.variableName = variableName;
	}

	public String getVariableDataType() {
		return variableDataType;
	}

	public void setVariableDataType(String variableDataType) {
		this.variableDataType = variableDataType;
	}

	public PromptProperties getPromptProperties() {
		return promptProperties;
	}

	public void setPromptProperties(PromptProperties promptProperties) {
		this.promptProperties = promptProperties;
	}
}
