/*
 * Stand-in for the platform's PevDataType: the data type of a variable.
 */
package com.qualara.pev.schema.types;

public enum PevDataType {
	BOOLEAN, DATE, DAYTIME, DECIMAL, DOUBLE, FLOAT, INTEGER, LONG, STRING, TIMESTAMP
}
