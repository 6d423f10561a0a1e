/*
 * Stand-in for the reporting platform's Reporting service interface: metadata, rendering,
 * prompt values and data source checks over report definitions in the repository.
 * ReportingStub implements it as an Axis Stub.
 */
package com.qualara.reporting.ws;

import com.qualara.reporting.ws.schema.DataSourceLogin;
import com.qualara.reporting.ws.schema.LocationType;
import com.qualara.reporting.ws.schema.RenderSpecification;
import com.qualara.reporting.ws.schema.RenderedResult;
import com.qualara.reporting.ws.schema.ReportMetadata;
import com.qualara.reporting.ws.schema.ValidateDataSourceResult;
import com.qualara.reporting.ws.schema.ValueDescription;
import com.qualara.reporting.ws.schema.VariableName;
import com.qualara.reporting.ws.schema.VariableValue;

import java.rmi.RemoteException;

public interface Reporting {

	ReportMetadata getSelectedReportMetadata(LocationType reportLocation, String[] selectedMetadata) throws RemoteException;

	RenderedResult renderSync(RenderSpecification renderSpecification) throws RemoteException;

	ValueDescription[] retrieveCascadingPromptValues(LocationType reportLocation, String cascadingGroupName,
			String[] precedingPromptValues, DataSourceLogin[] dataSourceLogins) throws RemoteException;

	VariableValue[] retrievePromptValues(LocationType reportLocation, DataSourceLogin[] dataSourceLogins,
			VariableName[] variableNames) throws RemoteException;

	ValidateDataSourceResult[] validateDataSource(LocationType reportLocation, DataSourceLogin[] dataSourceLogins) throws RemoteException;
}
