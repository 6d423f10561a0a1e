/*
 * Writes the prompt HTML of a report for the current request. The credential is built from the
 * ConsumerUI request attributes, or, when no ConsumerUI user name is set, looked up by name in the
 * session's credentials map. ReportingTagUtil then uses the report location and that credential to
 * give a mime type and a service, and the service's helper for that mime type writes the HTML.
 * Every exception, checked or not, is rethrown wrapped in one ERException under a fixed message
 * key.
 */
package com.qualara.report.taglib.actions;

import com.qualara.er.exception.ERException;
import com.qualara.report.taglib.bean.Credential;
import com.qualara.report.taglib.service.ServiceActionHelper;
import com.qualara.report.taglib.service.ServiceBase;
import com.qualara.report.taglib.util.ReportingTagUtil;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class DisplayPromptAction extends BaseAction {

	/**
	 * Writes the prompt HTML for the requested report.
	 *
	 * @param request Request Parameters
	 */
	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException, ERException {

		try {

			HttpSession m_session;			
			
			String reportLocationStr = (String) request.getAttribute(REPORT_LOCATION);
			String consumerUIUserName = (String)request.getAttribute(Credential.CONSUMERUI_USERNAME);
	        String consumerUIPassword = (String)request.getAttribute(Credential.CONSUMERUI_PASSWORD);
	        String consumerUIProvider = (String)request.getAttribute(Credential.CONSUMERUI_PROVIDER);
	        
	        Credential repositoryCredential = null;

			// Without a ConsumerUI user, both the credential name and the report location come
			// from request parameters first and fall back to request attributes.
			if (consumerUIUserName == null) {
				String repositoryCredentialName = request.getParameter(REPOSITORY_CREDENTIAL_NAME);
				if (repositoryCredentialName == null) {
					repositoryCredentialName = (String) request.getAttribute(REPOSITORY_CREDENTIAL_NAME);
				}

				m_session = request.getSession(false);
				// Without an existing session the method returns and writes nothing;
				// getSession(false) does not create one.
				if (m_session == null) {
					return;
				}
				Map credentialMap = (Map)m_session.getAttribute(CREDENTIALS_MAP);
				reportLocationStr = request.getParameter("reportDefinitionUri");
				if (reportLocationStr == null) {
					reportLocationStr = (String) request.getAttribute(REPORT_LOCATION);
				}
				repositoryCredential = (Credential) credentialMap.get(repositoryCredentialName);
			}
			// A credential name that is not in the map also arrives here, and the credential is
			// then built from the ConsumerUI attributes with a null user name.
			if (repositoryCredential == null) {
				repositoryCredential = new Credential(consumerUIUserName, consumerUIPassword, consumerUIProvider);
			}

			ReportingTagUtil reportingTagUtil = ReportingTagUtil.getInstance();
			String fileMimeType = reportingTagUtil.getMimeType(repositoryCredential, reportLocationStr, request);			
			ServiceBase service = reportingTagUtil.getService(request, response, repositoryCredential, reportLocationStr);
			ServiceActionHelper serviceHelper = service.getServiceActionHelper(fileMimeType);

			serviceHelper.writePromptHTML(request, response);

		}
		catch (Exception e) {
			ERException exception = new ERException("ERExtension.Transformer.Exception.Error", e);

			throw exception;
		}
	}
}
