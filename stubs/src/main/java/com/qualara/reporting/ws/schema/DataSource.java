/*
 * Stand-in for the reporting platform's schema type DataSource: a data source of a report definition: name, properties and whether it needs a credential.
 * A plain bean holding what the callers set and read.
 */
package com.qualara.reporting.ws.schema;

public class DataSource {
	private String name;
	private Property[] properties;
	private boolean isCredentialRequired;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Property[] getProperties() {
		return properties;
	}

	public void setProperties(Property[] properties) {
		this.properties = properties;
	}

	public boolean isIsCredentialRequired() {
		return isCredentialRequired;
	}

	public void setIsCredentialRequired(boolean isCredentialRequired) {
		this.isCredentialRequired = isCredentialRequired;
	}
}
