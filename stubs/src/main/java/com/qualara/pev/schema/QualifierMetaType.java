/*
 * Stand-in for the platform's QualifierMetaType: a group of variables of a data set.
 */
package com.qualara.pev.schema;

public class QualifierMetaType {

	private VariableMetaType[] variableMetaData;

	public VariableMetaType[] getVariableMetaData() {
		return variableMetaData;
	}

	public void setVariableMetaData(VariableMetaType[] variableMetaData) {
		this.variableMetaData = variableMetaData;
	}
}
