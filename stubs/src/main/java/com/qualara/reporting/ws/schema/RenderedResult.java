/*
 * Stand-in for the reporting platform's schema type RenderedResult: the result of a render: one location per output.
 * A plain bean holding what the callers set and read.
 */
package com.qualara.reporting.ws.schema;

public class RenderedResult {
	private LocationType[] resultLocations;

	public LocationType[] getResultLocations() {
		return resultLocations;
	}

	public void setResultLocations(LocationType[] resultLocations) {
		this.resultLocations = resultLocations;
	}
}
