/*
 * Stand-in for the reporting platform's schema type ValidateDataSourceResult: the result of checking one data source login: SUCCESS or FAILURE.
 * A plain bean holding what the callers set and read.
 */
package com.qualara.reporting.ws.schema;

public class ValidateDataSourceResult {
	private DataSourceLogin dataSourceLogin;
	private String status;

	public DataSourceLogin getDataSourceLogin() {
		return dataSourceLogin;
	}

	public void setDataSourceLogin(DataSourceLogin dataSourceLogin) {
		this.dataSourceLogin = dataSourceLogin;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
