/*
 * Stand-in for the reporting platform's schema type DataSourceLogin: a data source with the credential to log into it.
 * A plain bean holding what the callers set and read.
 */
package com.qualara.reporting.ws.schema;

public class DataSourceLogin {
	private DataSource dataSource;
	private Credential credential;

	public DataSourceLogin(DataSource dataSource, Credential credential) {
		this.dataSource = dataSource;
		this.credential = credential;
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public Credential getCredential() {
		return credential;
	}
}
