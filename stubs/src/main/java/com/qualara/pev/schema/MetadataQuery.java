/*
 * Stand-in for the platform's MetadataQuery: the repository URI of the data set whose variables
 * are asked for.
 */
package com.qualara.pev.schema;

public class MetadataQuery {

	private String location;

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}
}
