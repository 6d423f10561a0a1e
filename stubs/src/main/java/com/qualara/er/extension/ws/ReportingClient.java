/*
 * Stand-in for the platform's reporting web service client: hands out the Reporting service
 * (a ReportingStub carrying the caller's security token) and wraps its calls, turning a
 * RemoteException into an ERException. renderSync answers the bytes of the first output.
 */
package com.qualara.er.extension.ws;

import com.qualara.er.exception.ERException;
import com.qualara.reporting.ws.Reporting;
import com.qualara.reporting.ws.ReportingStub;
import com.qualara.reporting.ws.schema.AttachmentLocation;
import com.qualara.reporting.ws.schema.DataSourceLogin;
import com.qualara.reporting.ws.schema.LocationType;
import com.qualara.reporting.ws.schema.RenderSpecification;
import com.qualara.reporting.ws.schema.RenderedResult;
import com.qualara.reporting.ws.schema.ReportMetadata;
import com.qualara.reporting.ws.schema.ValidateDataSourceResult;
import com.qualara.reporting.ws.schema.VariableName;
import com.qualara.reporting.ws.schema.VariableValue;
import com.qualara.security.token.SecurityToken;

import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;

import javax.xml.soap.SOAPException;

import org.apache.axis.attachments.AttachmentPart;

public class ReportingClient {

	private static final String REMOTE_ERROR = "ERExtension.Ws.Remote.Exception.Error";

	public ReportingClient() {
	}

	public Reporting getReportingService(SecurityToken securityToken) throws ERException {
		ReportingStub stub = new ReportingStub();
		if (securityToken != null)
			securityToken.updateServiceSecurity(stub);
		return stub;
	}

	public ReportMetadata getReportingMetadata(SecurityToken securityToken, LocationType reportLocation) throws ERException {
		try {
			return getReportingService(securityToken).getSelectedReportMetadata(reportLocation, null);
		}
		catch (RemoteException e) {
			throw new ERException(REMOTE_ERROR, e);
		}
	}

	/** Renders and answers the bytes of the first output (null when there is none). */
	public InputStream renderSync(SecurityToken securityToken, RenderSpecification renderSpecification) throws ERException, SOAPException, IOException {
		Reporting reporting = getReportingService(securityToken);
		RenderedResult result;
		try {
			result = reporting.renderSync(renderSpecification);
		}
		catch (RemoteException e) {
			throw new ERException(REMOTE_ERROR, e);
		}
		LocationType[] locations = result.getResultLocations();
		if (locations == null || locations.length == 0)
			return null;
		String contentId = ((AttachmentLocation) locations[0]).getHref().getPath();
		Object[] attachments = ((ReportingStub) reporting).getAttachments();
		for (int i = 0; i < attachments.length; i++) {
			AttachmentPart part = (AttachmentPart) attachments[i];
			if (contentId.equals(part.getContentId()))
				return part.getDataHandler().getInputStream();
		}
		return null;
	}

	public VariableValue[] retrievePromptValues(SecurityToken securityToken, LocationType reportLocation,
			DataSourceLogin[] dataSourceLogins, VariableName[] variableNames) throws ERException {
		try {
			return getReportingService(securityToken).retrievePromptValues(reportLocation, dataSourceLogins, variableNames);
		}
		catch (RemoteException e) {
			throw new ERException(REMOTE_ERROR, e);
		}
	}

	public ValidateDataSourceResult[] validateDataSource(SecurityToken securityToken, LocationType reportLocation,
			DataSourceLogin[] dataSourceLogins) throws ERException {
		try {
			return getReportingService(securityToken).validateDataSource(reportLocation, dataSourceLogins);
		}
		catch (RemoteException e) {
			throw new ERException(REMOTE_ERROR, e);
		}
	}
}
