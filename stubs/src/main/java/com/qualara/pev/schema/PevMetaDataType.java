/*
 * Stand-in for the platform's PevMetaDataType: the answer of a variable-metadata query, one
 * QualifierMetaType per group of variables.
 */
package com.qualara.pev.schema;

public class PevMetaDataType {

	private QualifierMetaType[] qualifier;

	public QualifierMetaType[] getQualifier() {
		return qualifier;
	}

	public void setQualifier(QualifierMetaType[] qualifier) {
		this.qualifier = qualifier;
	}
}
