package com.qualara.report.taglib;

import com.qualara.er.extension.util.ResourceManager;
import com.qualara.er.util.ERLogger;
import com.qualara.report.taglib.bean.Credential;
import com.qualara.report.taglib.util.ReportingTagUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.kerberos.KerberosTicket;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Builds a Credential from its attributes and body properties, then stores it by name in maps held
 * in both page and session scope.
 */
public class CredentialTag extends BodyTagSupport implements ReportingTaglibConstants {

  final String COPYRIGHT = "Copyright SPSS Inc. 2006";  //$NON-NLS-1$
  protected String name = null;
  protected String credentialDefinitionName = null;
  protected String provider = null;
  protected String username = null;
  protected String password = null;
  protected Map propertiesMap = null;  
  protected String useSSO = null;
  protected KerberosTicket binarySecurityToken = null;

  private static ERLogger c_erLogger = new ERLogger( CredentialTag.class.getName() );

  /**
   *  Gets the  credential definition name for this credential
   * @return The credential definition name
   */
  public String getCredentailDefinitionName() {
    return credentialDefinitionName;
  }
  /**
   * Sets the credential definition name for the credential
   * @param credentialDefinitionName
   */
  public void setCredentialDefinitionName( String credentialDefinitionName){
    this.credentialDefinitionName = credentialDefinitionName;
  }

  /**
   * Gets the name of this credential
   * @return the name of this credential
   */
  public String getName() {
    return name;
  }

  /**
   * Sets the name of this credential. This name can be referenced by report 
   * parts
   * @param name The name to refer to this credential with.
   */
  public void setName(String name) {
    this.name = name;
  }
  public String getUseSSO(){
      return useSSO;
  }
  public void setUseSSO(String useSSO){
      this.useSSO = useSSO;
  }
    public KerberosTicket getBinarySecurityToken() {
        return this.binarySecurityToken;
    }

    public void setBinarySecurityToken(KerberosTicket securityToken) {
        this.binarySecurityToken = securityToken;
    }
  /**
   * Gets the credentials password
   * @return the password associated with this credential
   */
  public String getPassword() {
    return password;
  }

  /**
   * Sets the password for this credential
   * @param password The password to set
   */
  public void setPassword(String password) {
    this.password = password;
  }

  /**
   * Gets the name of the authentication provider for this credential
   * @return The name of the authentication provider to use
   */
  public String getProvider() {
    return provider;
  }

  /**
   * Sets the name of the authentication provider for this credential
   * @param provider The name of the provider to use for this credential
   */
  public void setProvider(String provider) {
    this.provider = provider;
  }

  /**
   * Gets the username associated with this credential
   * @return The username
   */
  public String getUsername() {
    return username;
  }

  /**
   *  Sets the username for this credential
   * @param username The username to set
   */
  public void setUsername(String username) {
    this.username = username;
  }
  
  /**
   * Called at the start of the body of this tag. The body can be used to
   * define name value properties as defined by the content and language 
   * credential definition  property values 
 * @return EVAL_BODY_BUFFERED to define name value properties in the body 
 * for this credential.
   * 
 * @throws JspException
   */
  public int doStartTag() throws JspException {
    // Buffering makes the container call doInitBody and doAfterBody and expose bodyContent. For a
    // tag written with no body, doInitBody is not called, so the map of a pooled tag's previous
    // use is dropped here and such a credential gets none.
    propertiesMap = null;
    return EVAL_BODY_BUFFERED;
  }

  /**
   * Called before the body of the tag is evaluated; starts a new property map.
   * @throws JspException Thrown when a problem is encountered during tag processing.
   */
  public void doInitBody() throws JspException {
    propertiesMap = new HashMap();    
  }
  
  /**
   * Adds the properties defined in the tag body to the property map.
   * @return SKIP_BODY so the body is evaluated only once
   * @throws JspException Thrown when a problem is encountered during tag processing.
   */
  public int doAfterBody() throws JspException {

    if (bodyContent != null) {      
          // Whitespace-only bodies add no properties.
          String value = bodyContent.getString().trim();
          if (value.length() > 0){              
            ReportingTagUtil.getInstance().setProperties(value, propertiesMap);
          }
    }    
    // The body is evaluated only once.
    return SKIP_BODY;
  }

  /**
   * Saves the credentials object into a session variable
   * @return Returns EVAL_PAGE to indicate that the JSP engine should continue evaluating the JSP page.
   * @throws JspException Thrown when a problem is encountered during tag processing.
   */
  public int doEndTag() throws JspException {

    List messagesList = new ArrayList();
    HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
    // A session is always ensured, because the credential map lives there.
    HttpSession httpSession = request.getSession(false);
    
    if (httpSession == null)
      httpSession = request.getSession(true);

    // The session attribute must hold a Map of names to Credential. Any other type fails this
    // cast.
    Map<String, Credential> sessionCredentialMap =
      (Map<String, Credential>) httpSession.getAttribute(CREDENTIALS_MAP);
    // The session map is synchronized, as concurrent requests of one session share it.
    if (sessionCredentialMap == null)
      sessionCredentialMap = Collections.synchronizedMap(new HashMap<String, Credential>());

    // Duplicate names are checked only against this page's map. On a later request the same name
    // silently replaces the session entry.
    Map<String, Credential> pageContextCredentialMap =
    (Map<String, Credential>) pageContext.getAttribute(CREDENTIALS_MAP);
    if (pageContextCredentialMap == null)
      pageContextCredentialMap = new HashMap<String, Credential>();

    // Create a Credential object
    if (pageContextCredentialMap.containsKey(name) ) {
      messagesList.add(name + " " +  //$NON-NLS-1$
        ResourceManager.getInstance().getProperty("ReportTaglib.Credential.Validation.CredentialName",  //$NON-NLS-1$
                                                    ReportingTagUtil.getInstance().getErrorFileCompleteBundleName(),
                                                    request.getLocale(),
                                                    new Object[0]
                                                    )
          ); 
    }
    else {
      Credential credential = new Credential();
      credential.setName(name);
      credential.setCredentialDefinitionName(credentialDefinitionName);
      credential.setPropertiesMap(propertiesMap);
      // Boolean.valueOf is true only for "true" in any case. A null or any other value falls
      // through to username and password.
      if(Boolean.valueOf(getUseSSO())){
        // In SSO mode the token comes from the session under BYTE_ARRAY_SSO_TOKEN and may be null.
        // Username, password and provider are not copied.
        byte[] byteSSOSecurityToken = (byte[]) httpSession.getAttribute(BYTE_ARRAY_SSO_TOKEN);
        credential.setBinarySecurityToken(byteSSOSecurityToken);
        credential.setUseSSO(true);
      }else{
        // Unset attributes leave the Credential's own defaults untouched.
        if (username != null)
          credential.setUsername(username);
        if (password != null)
          credential.setPassword(password);
        if (provider != null)
          credential.setProvider(provider);
      }
      // Add it to the session and page context credential map
      pageContextCredentialMap.put(name, credential);
      sessionCredentialMap.put(name, credential);
    }
    
    //Save the credentials Map to the page context
    pageContext.setAttribute(CREDENTIALS_MAP, pageContextCredentialMap);
    // Add the credentials to the session
    httpSession.setAttribute(CREDENTIALS_MAP, sessionCredentialMap);
    // Validation errors are rendered inline; the rest of the page still evaluates.
    if (!messagesList.isEmpty()) {
      JspWriter out = pageContext.getOut(); 
      try {
        out.println( ReportingTagUtil.getInstance().generateHtmlForValidationErrors( messagesList,
                                                                            "CredentialTag") ); //$NON-NLS-1$
      } 
      catch (IOException ioe) { 
          c_erLogger.logError("IO exception occurred " + ioe.getMessage(), ioe ); //$NON-NLS-1$
      } 
    }    

    return EVAL_PAGE;
  }
  
  /**
   * releases reference to properties to facilitate 
   * GC
   */
  public void release(){
    super.release();
    name = null;
    provider = null;
    username = null;
    password = null;
    propertiesMap = null;
    useSSO = null;
  }
}
