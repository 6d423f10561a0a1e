/*
 * JSP-facing bean that fetches the variable metadata for a dataset. Callers set the request, which
 * also fixes the session, plus the credential name and dataset uri before calling
 * getVariablesMetaData. Each call builds a PevMetaDataConfig from those values and delegates to
 * it. Any Throwable is logged with its stack and rethrown as a JspException with a localized
 * message built from the dataset uri and the error text.
 */
package com.qualara.report.taglib.bean;

import com.qualara.er.extension.util.ResourceManager;
import com.qualara.pev.schema.QualifierMetaType;
import com.qualara.report.taglib.util.ReportingTagUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;

import org.apache.log4j.Logger;

public class PevMetaDataBean {
	
	static final Logger c_Logger = Logger.getLogger(PevMetaDataBean.class);
	
	private HttpServletRequest request;
	
	private HttpSession session;

	private String credentialName;

	private String dataseturi;
	
	private QualifierMetaType[] variablesMetaData;
	
	/**
	 * @param dataseturi the dataseturi to set
	 */
	public void setDataseturi(String dataseturi) {
		this.dataseturi = dataseturi;
	}

	/**
	 * @return the session
	 */
	public HttpSession getSession() {
		return session;
	}

	/**
	 * @param credential the credentialName to set
	 */
	public void setCredentialName(String credential) {
		this.credentialName = credential;
	}

	/**
	 * @param httpServletRequest the request to set
	 */
	public void setRequest(HttpServletRequest httpServletRequest) {
		this.request = httpServletRequest;
		// getSession() creates a session when none exists, so the PevMetaDataConfig built later
		// always receives a session.
		this.session = httpServletRequest.getSession();
	}

	public QualifierMetaType[] getVariablesMetaData() throws JspException{
		PevMetaDataConfig pevMetaDataConfig = new PevMetaDataConfig(session, request, credentialName);

		try {
			return pevMetaDataConfig.getAllVariables(this.dataseturi);
		} catch (Throwable t) {
			c_Logger.error(getRemoteMessage(t)+getFormattedStackTrace(t), t);
			String message = ResourceManager.getInstance().getProperty(
					"ReportTaglib.PevMetaDataBean.Lookup.Failed",
					ReportingTagUtil.getInstance()
							.getErrorFileCompleteBundleName(),
					request.getLocale(),
					new Object[] { dataseturi, getRemoteMessage(t) });
			throw new JspException(message, t);
		}

	}
	
	private static String getRemoteMessage(Throwable t) {
		// toString normally gives the class name plus message. The same form is rebuilt by hand
		// only when toString returns an empty or null string.
		String msg = t.toString();

		if (msg == null || msg.length() == 0) {
			msg = t.getClass().getName();

			String text = t.getMessage();
			if (text != null && text.length() > 0) {
				msg += ": " + text;
			}
			
		}
		
		return msg;
	}

	public static String getFormattedStackTrace(Throwable t) {
		StringBuilder result = new StringBuilder();
		try{
		StackTraceElement[] elements= t.getStackTrace();
		for(StackTraceElement element : elements){
			// Frames are appended with no separator, so the trace comes out as one unbroken
			// string. Any failure while reading it yields "".
			result.append(element.toString());
		}
		return result.toString();
		}catch(Exception e){
		return "";	
		}
	}
	
}
