/*
 * Streams a stored output from the content repository to the browser. doProcess takes the named
 * credential from the session's credentials map and uses ReportingTagUtil to find the output's
 * mime type and service. That service's helper then decides through needToDisplay whether this
 * action sends the bytes. retrieveOutputStream parses the output id as a repository URI into an
 * IdentificationSpecifier, requests the file with MIME delivery over the web-service client and
 * reads the first SOAP attachment of the Axis stub. retrieveOutput copies that stream to the
 * response. Every failure in doProcess is rethrown wrapped in ERException.
 */
package com.qualara.report.taglib.actions;

import com.qualara.er.exception.ERException;
import com.qualara.er.extension.ws.ContentRepositoryWSClientWrapper;
import com.qualara.report.taglib.bean.Credential;
import com.qualara.report.taglib.service.ServiceActionHelper;
import com.qualara.report.taglib.service.ServiceBase;
import com.qualara.report.taglib.util.ReportingTagUtil;
import com.qualara.repository.ContentRepository;
import com.qualara.repository.schema.IdentificationSpecifier;
import com.qualara.repository.schema.ResourceID;
import com.qualara.repository.schema.ResourcePath;
import com.qualara.repository.schema.Version;
import com.qualara.repository.schema.types.DeliveryType;
import com.qualara.repository.schema.types.HierarchyType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.soap.AttachmentPart;

import org.apache.axis.client.Stub;

/**
 * Class to return a rendered array of binary content
 *
 */
public class RenderOutputAction extends BaseAction {

	private static final String URI_SCHEME = "spsscr";
	/**
	 * Fragment prefixes: "l." selects a version label and "m." selects a version marker.
	 */
	private static final String LABEL_PREFIX = "l.";
	private static final String MARKER_PREFIX = "m.";
	private static final String QUERY_PREFIX = "id=";
	
	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException, ERException
	{
		String repositoryCredentialName = request.getParameter(REPOSITORY_CREDENTIAL_NAME);
		String outputId = request.getParameter(OUTPUT_ID);

		try {
			HttpSession m_session = request.getSession(false);					
			Map credentialMap = (Map)m_session.getAttribute(CREDENTIALS_MAP);
			Credential repositoryCredential = (Credential) credentialMap.get(repositoryCredentialName);

			ReportingTagUtil reportingTagUtil = ReportingTagUtil.getInstance();
			String outputMimeType = reportingTagUtil.getMimeType(repositoryCredential, outputId, request);
			ServiceBase service = reportingTagUtil.getService(request, response, repositoryCredential, outputId);
			ServiceActionHelper serviceRender = service.getServiceActionHelper(outputMimeType);
			
			// The helper receives a null stream. Only a true answer makes this action fetch and
			// write the output.
			InputStream resultStream = null;			
			if (serviceRender.needToDisplay(outputMimeType, request, response, m_session, resultStream)) {
				retrieveOutput(response, outputId, outputMimeType, repositoryCredential);
			}
		}
		catch (Exception ie) {
			throw new ERException(ie);
		}
	}
	
	private void retrieveOutput(HttpServletResponse response, String outputId, String outputMimeType, Credential repositoryCredential) throws Exception, IOException
	{
		// Normalizes the charset spelling: "text/html; charset=utf8" becomes "text/html;
		// charset=UTF-8". "UTF-8" and "utf-8" contain neither pattern and pass through unchanged.
		String ajaxFriendlyMime = outputMimeType.replace("utf8", "UTF-8").replace("UTF8", "UTF-8");

		// Get the output.
		InputStream in = retrieveOutputStream(outputId, repositoryCredential);
		
		// Send it back to the browser.
		response.setContentType(ajaxFriendlyMime);
		OutputStream out = response.getOutputStream();
		byte[] b = new byte[16384];

		int len;

		try {
			while ((len = in.read(b)) > 0){
				out.write(b, 0, len);
			}
		} finally {
			// The repository stream is closed even when a write fails. The response stream is
			// flushed and closed only after a full copy.
			in.close();
		}

		out.flush();
		out.close();
	}
	
	public InputStream retrieveOutputStream(String outputId, Credential repositoryCredential) throws Exception {
		URI repositoryUri = new URI(outputId);
		IdentificationSpecifier ids = getIdentificationSpecifier(repositoryUri, 0);
		ContentRepository cr = new ContentRepositoryWSClientWrapper().getContentRepository(repositoryCredential.getSecurityToken());
    	// The reply value is ignored because the content arrives as a MIME attachment. The client
    	// is cast to an Axis Stub to read it, and only the first attachment is used.
    	cr.getFile(ids, DeliveryType.MIME, null);
    	
    	Object[] objects = ((Stub)cr).getAttachments();		
		return ((AttachmentPart)objects[0]).getDataHandler().getInputStream();
	}
	
	/**
	 * Example: "spsscr:/reports/a.xml#l.Final" gives a folder-type ResourcePath "/reports/a.xml"
	 * with version label "Final". "spsscr:/x?id=42#m.7" gives ResourceID "42" with version marker
	 * "7".
	 */
	private IdentificationSpecifier getIdentificationSpecifier(URI repositoryUri, int hierarchyType) {
		if (!URI_SCHEME.equals(repositoryUri.getScheme()))
			throw new IllegalArgumentException("Invalid scheme for repository URI: " + repositoryUri.getScheme());

		String query = repositoryUri.getQuery();			
		IdentificationSpecifier specifier = new IdentificationSpecifier();

		// A query takes precedence over the path. An opaque URI such as "spsscr:abc" has neither,
		// so it throws.
		if (query != null) {
			int index = query.indexOf(QUERY_PREFIX);
			
			if (index == -1)
				throw new IllegalArgumentException("Invalid query string in repository URI: " + query);
			else {
				specifier.setIdentifier(new ResourceID());
				// Everything after the first "id=" is taken, so "id=42&x=1" yields "42&x=1".
				specifier.getIdentifier().setValue(query.substring(index + QUERY_PREFIX.length()));
			}
		}
		else if (repositoryUri.getPath() == null)
			throw new IllegalArgumentException("Repository URI contains neither path or ID");
		else {
			ResourcePath resourcePath = new ResourcePath();
			resourcePath.setValue(repositoryUri.getPath());
			resourcePath.setHierarchyType(HierarchyType.FOLDER);
			specifier.setIdentifier(resourcePath);
		}
		
		String fragment = repositoryUri.getFragment();
		
		if (fragment != null) {
			// A fragment must start with "m." or "l."; any other fragment throws.
			if (fragment.startsWith(MARKER_PREFIX)) {
				specifier.setVersion(new Version());
				specifier.getVersion().setMarker(fragment.substring(MARKER_PREFIX.length()));
			}
			else if (fragment.startsWith(LABEL_PREFIX)) {
				specifier.setVersion(new Version());
				specifier.getVersion().addLabel(fragment.substring(LABEL_PREFIX.length()));
			}
			else
				throw new IllegalArgumentException("Unkown version specifification in URI fragment: " + fragment);
		}
		
		return specifier;		
	}
}
