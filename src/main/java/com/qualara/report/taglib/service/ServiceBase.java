package com.qualara.report.taglib.service;

import com.qualara.er.exception.ERException;
import com.qualara.report.taglib.ReportingTaglibConstants;
import com.qualara.reporting.ws.schema.RenderSpecification;
import com.qualara.reporting.ws.schema.ReportMetadata;
import com.qualara.security.token.SecurityToken;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;
import javax.xml.soap.SOAPException;

import org.apache.log4j.Logger;

/**
 * Base class of the taglib services. Each subclass can provide its own
 * specialized ServiceTagHelper and ServiceActionHelper subclasses.
 */

abstract public class ServiceBase implements ReportingTaglibConstants
{
	// Prefix of render error messages
    public static final String RENDER_ERROR_PREFIX = "error:";
	
    // Content type of rendered report content
    public static final String RENDER_CONTENT_TYPE = "text/plain; charset=UTF-8";
	
    // Separates the artifact values in the rendered results
    public static final String RENDER_ARTIFACT_DELIM = "#,delim,#";
    
    // Name of the javascript executeJob function which runs the Render job
    public static final String RENDER_EXECUTEJOB_JS_METHOD = "executeJob";
    
    // Name of the artifact URI parameter
    public static final String RENDER_ARTIFACT_PARAMETER = "artifactURI";
    
	private static Logger cvLogger = Logger.getLogger(ServiceBase.class);
    protected HttpServletRequest request = null;
    protected HttpServletResponse response = null;
    // for getting securityToken.
	protected SecurityToken securityToken =null;

	public SecurityToken getSecurityToken() {
		return securityToken;
	}


	public void setSecurityToken(SecurityToken securityToken) {

		this.securityToken = securityToken;}

	public HttpServletRequest getRequest() {
		return request;
			}

	public void setRequest(HttpServletRequest request) {
		this.request = request;

	}

	public HttpServletResponse getResponse() {
		return response;

	}

	public void setResponse(HttpServletResponse response) {
		this.response = response;
	}

	public abstract Vector<Object[]> render(RenderSpecification renderSpec,
									         String mime) 
	           													throws ERException, SOAPException, IOException;
	public abstract ReportMetadata getMetadata(String reportLocation)
   			throws ERException;

	public abstract ReportMetadata getSelectedMetadata(String reportLocation,String[] selectedMetadata)
	throws ERException,
	RemoteException;
	
	public abstract ServiceActionHelper getServiceActionHelper(String mime);
	
	public abstract ServiceTagHelper getServiceTagHelper();

	/**
	 * Does nothing unless overridden.
	 */
    public void writeTagFrameworkPart(HttpServletRequest request, JspWriter jspWriter)
       throws IOException {

    }

	/**
	 * Does nothing unless overridden.
	 */
    public void processRequest(HttpServletRequest request,HttpServletResponse response) 
             throws IOException, ServletException    {
    }
    
    

}
