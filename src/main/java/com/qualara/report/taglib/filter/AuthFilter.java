/*
 * Servlet filter that runs a pluggable single sign-on adapter before the rest of the chain. init
 * reads the request encoding and adapter class name from init parameters and loads the adapter
 * into a static field. doFilter sets the encoding, asks the adapter to authenticate, and reads the
 * state from the returned map. NEGOTIATING ends the request, COMPLETE stores the token bytes in
 * the session, and any other result continues down the chain. If authentication throws before the
 * chain starts, the request is flagged and the chain runs anyway.
 */
package com.qualara.report.taglib.filter;

import com.qualara.er.ERConstants;
import com.qualara.er.sso.authenticator.SessionAuthenticator;
import com.qualara.er.util.ERLogger;
import com.qualara.report.taglib.ReportingTaglibConstants;

import java.io.IOException;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * This filter delegates SSO processing to an adapter which has been provided
 * by the particular platform and which implements a common interface. When the
 * adapter is complete the rest of the filter chain is called.
 */
public class AuthFilter implements Filter, ERConstants, ReportingTaglibConstants
{

	/**
	 * Adapter class name from the SSO_ADAPTER_CLASS init parameter; null when the parameter is
	 * absent, and then no adapter is loaded.
	 */
	private String SSO_ADAPTER_CLASS		=	null;
	static final String			COPYRIGHT = "Copyright SPSS Inc. 2006";

	/**
	 * Filter config
	 */
	private FilterConfig i_filterConfig;

	private static ERLogger erLogger = new ERLogger( "AuthFilter.class" );
	private String i_encoding = null;
    /**
     * Static, so all instances of this filter share one adapter, and each successful load replaces
     * it; stays null until a load succeeds.
     */
    public static SessionAuthenticator sessionAuthenticator=null;
    // Map keys to get results from the Adapter
    public static final String SSO_AUTH_STATE = "ssoAuthState";
    /**
     * Also used as the session attribute name under which the token bytes are stored.
     */
    public static final String BYTE_ARRAY_SSO_TOKEN = "SSO_TOKEN";
    public static final String KERBEROS_SUBJECT = "KERBEROS_SUBJECT";
    // Valid values returned in SSO_AUTH_STATE
    public static final String SSO_UNINITIALIZED = "UNINITIALIZED";
    public static final String SSO_NEGOTIATING = "NEGOTIATING";
    public static final String SSO_COMPLETE = "COMPLETE";

	public void init(FilterConfig filterConfig) throws
										ServletException
	{
        i_filterConfig = filterConfig;

		// Null when the init parameter is absent; doFilter then leaves the request encoding
		// unchanged.
		this.i_encoding = i_filterConfig.getInitParameter("PARAMETER_ENCODING");
		this.SSO_ADAPTER_CLASS = i_filterConfig.getInitParameter("SSO_ADAPTER_CLASS");
		this.loadSSOAdapterClasses(this.SSO_ADAPTER_CLASS);
		
	}

	public void doFilter(ServletRequest request,
						 ServletResponse response,
						 FilterChain chain)
			throws
				IOException, ServletException
	{
		HttpServletRequest httpRequest = (HttpServletRequest)request;

		if (this.i_encoding != null)
		{
			// Set before the adapter runs, because a request's character encoding only takes
			// effect if it is set before its parameters are read.
			request.setCharacterEncoding(this.i_encoding);
		}

        
        boolean chainCalled = false;
        try 
        {
		        if ( sessionAuthenticator != null ) {
		            Map credentialMap = sessionAuthenticator.authenticate(request,response);
		            if (credentialMap != null) {
		                String ssoAuthStateValue = (String) credentialMap.get(SSO_AUTH_STATE);
		                // NEGOTIATING returns without calling the chain, so the request ends with
		                // whatever the adapter did to the response. Any state other than
		                // NEGOTIATING or COMPLETE falls through and runs the chain with no token
		                // stored.
		                if ( ssoAuthStateValue.equals(SSO_NEGOTIATING)) {
		                    return;
		                } else if ( ssoAuthStateValue.equals(SSO_COMPLETE)){
		                    // setting the ssoToken on the session and continue processing.
		                	httpRequest.getSession(true).setAttribute(BYTE_ARRAY_SSO_TOKEN, (byte[]) credentialMap.get(BYTE_ARRAY_SSO_TOKEN));
		                }
		            }
		            else
		            {
		            	erLogger.logDebug("Credential map is null. Check previous errors.");
		            }
		        }
		        else
		        {
		        	erLogger.logDebug("Error loading adapter.");
		        }		        		   

			    // Set just before the chain call so the catch can tell a failure inside the chain,
			    // which is rethrown, from a failure during authentication, which still lets the
			    // chain run once.
			    chainCalled = true;
			    chain.doFilter(request, response);
            
            
        } catch (Exception ssoProviderException) {
            // a failure of the chain itself is passed on, and the chain is not run again
            if (chainCalled)
                throw new ServletException(ssoProviderException);
            // mark the request as failed authentication and continue the chain
        	erLogger.logError("ERException containing the user friendly error message occurred", ssoProviderException);
        	request.setAttribute("platform-auth", "true");
            try{
            	chain.doFilter(request, response);
            }catch(Exception chainException){
            	erLogger.logError("ERException containing the user friendly error message occurred", chainException);
        		throw new ServletException(chainException);
            }
        } 
	}

	public void destroy()
	{
		this.i_filterConfig = null;
	}

    /**
     * Loads the named class through the thread's context class loader and creates it with
     * Class.newInstance, which needs an accessible no-argument constructor. Every failure,
     * including a class that is not a SessionAuthenticator, is only logged and leaves
     * sessionAuthenticator as it was.
     */
    public static void loadSSOAdapterClasses(String  sSSOAdapterImplClassName)
    {
    	if(sSSOAdapterImplClassName != null)
    	{
			ClassLoader loader= Thread.currentThread().getContextClassLoader();
			if (loader != null) 
			{
				try
				{
					Class cClassObj;
					cClassObj = loader.loadClass(sSSOAdapterImplClassName);					
					sessionAuthenticator = (SessionAuthenticator) ((cClassObj != null) ? cClassObj.newInstance() : null);
					erLogger.logInfo("Thread.currentThread().getContextClassLoader().(" + sSSOAdapterImplClassName + ") success.");

				}
				catch ( ClassNotFoundException clNFEx) 
				{
					erLogger.logDebug("ClassNotFoundException {}"+clNFEx.getMessage());
				}
				catch ( InstantiationException insEx) {
					erLogger.logDebug("InstantiationException exception{}"+insEx.getMessage());
				}
				catch ( IllegalAccessException illAccEx) 
				{
					erLogger.logDebug("IllegalAccessException exception{}"+ illAccEx.getMessage());
				}
				catch ( Exception ex) 
				{
					erLogger.logDebug("Exception exception{}"+ ex.toString());
				}					
			}
			else
			{
				erLogger.logInfo("Thread.currentThread().getContextClassLoader().(" + sSSOAdapterImplClassName + ") failed.");
			}
		}
    	else
    	{
    		erLogger.logDebug("SSO_ADAPTER_CLASS must be set in deployment-descriptor.");
    	}
    }

}
