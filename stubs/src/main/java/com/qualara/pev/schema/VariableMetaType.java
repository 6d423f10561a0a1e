/*
 * Stand-in for the platform's VariableMetaType: one variable of a data set, with its name,
 * display name, data type and measurement level.
 */
package com.qualara.pev.schema;

import com.qualara.pev.schema.types.MeasurementLevel;
import com.qualara.pev.schema.types.PevDataType;

public class VariableMetaType {

	private String name;
	private String displayName;
	private PevDataType dataType;
	private MeasurementLevel measurementLevel;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public PevDataType getDataType() {
		return dataType;
	}

	public void setDataType(PevDataType dataType) {
		this.dataType = dataType;
	}

	public MeasurementLevel getMeasurementLevel() {
		return measurementLevel;
	}

	public void setMeasurementLevel(MeasurementLevel measurementLevel) {
		this.measurementLevel = measurementLevel;
	}
}
