/*
 * Stand-in for the platform's MeasurementLevel: how a variable's values are measured.
 */
package com.qualara.pev.schema.types;

public enum MeasurementLevel {
	NOMINAL, ORDINAL, SCALE
}
