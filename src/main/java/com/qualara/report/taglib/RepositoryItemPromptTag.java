/*
 * Renders the prompts of one repository item inside a JSP page once the tag closes. doEndTag finds
 * the page's matching RepositoryItemTag by name and the session credential it names, then fetches
 * the report metadata through a service. It validates the prompt and either prints the error
 * messages or writes an XML prompt element, sets request attributes and includes the
 * DisplayPrompts action's output. A page-scoped list of cloned prompt tags, under
 * REPORT_PROMPT_TAGS, is shared by every prompt tag on the page and is how duplicates are caught.
 */
package com.qualara.report.taglib;

import com.qualara.er.exception.ERException;
import com.qualara.er.extension.util.ResourceManager;
import com.qualara.er.util.ERLogger;
import com.qualara.report.taglib.bean.Credential;
import com.qualara.report.taglib.service.ServiceBase;
import com.qualara.report.taglib.service.ServiceTagHelper;
import com.qualara.report.taglib.util.ReportingTagUtil;
import com.qualara.report.taglib.validator.TagValidator;
import com.qualara.reporting.ws.schema.ReportMetadata;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Repository Item Prompt Tag is supposed to display the prompts for a repositoryItem.
 * 
 * An instance of a RepositoryItemPromptTag can be <code>cloned</code>, but not deep cloned.
 */
public class RepositoryItemPromptTag extends TagSupport implements ReportingTaglibConstants, Cloneable {

  final String COPYRIGHT = "Copyright Example Vendor 2006";

  /**
   * Attributes of the repositoryitem prompt tag.
   */
  protected String promptId = "";
  /**
   * The attributes start empty rather than null so that equals can compare them directly.
   */
  protected String repositoryItemName = "";
  protected String parameterName = "";

  /**
   * One logger is shared by all instances; each failure in doEndTag is logged here instead of
   * being thrown.
   */
  private static ERLogger c_erLogger = new ERLogger(RepositoryItemPromptTag.class.getName());

  /**
   * Get the repositoryItem Name
   * 
   * @return reportName
   */
  public String getRepositoryItemName() {
    return repositoryItemName;
  }

  /**
   * Set the repositoryItem Name
   * 
   * @param reportName
   */
  public void setRepositoryItemName(String reportName) {
    this.repositoryItemName = reportName;
  }

  /**
   * Get the repositoryItem Name
   * 
   * @return reportName
   */
  public String getReportName() {
    return repositoryItemName;
  }

  /**
   * Set the repositoryItem Name
   * 
   * @param reportName
   */
  public void setReportName(String reportName) {
    // Alias of setRepositoryItemName: both attribute names write the same field.
    this.repositoryItemName = reportName;
  }

  /**
   * 
   * @return parameterName
   */
  public String getParameterName() {
    return parameterName;
  }

  /**
   * 
   * @param reportParameterName
   */
  public void setParameterName(String reportParameterName) {
    this.parameterName = reportParameterName;
  }

  /**
   * 
   * @return parameterName
   */
  public String getReportParameterName() {
    return parameterName;
  }

  /**
   * 
   * @param reportParameterName
   */
  public void setReportParameterName(String reportParameterName) {
    // Alias of setParameterName: both attribute names write the same field.
    this.parameterName = reportParameterName;
  }

  /**
   * 
   * @return promptId
   */
  public String getPromptId() {
    return promptId;
  }

  /**
   * 
   * @param reportPromptId
   */
  public void setPromptId(String reportPromptId) {
    this.promptId = reportPromptId;
  }

  /**
   * 
   * @return promptId
   */
  public String getReportPromptId() {
    return promptId;
  }

  /**
   * 
   * @param reportPromptId
   */
  public void setReportPromptId(String reportPromptId) {
    this.promptId = reportPromptId;
  }

  /**
   * 
   * @return Tag.SKIP_BODY
   */
  public int doStartTag() throws JspException {
    // The body is never evaluated; all rendering happens in doEndTag.
    return SKIP_BODY;
  }

  /**
   * Invokes an action to get a JSP page which contains the prompts for a repositoryItem. This page will be embedded in the jsp calling the prompt tag.
   * 
   * @return Tag.EVAL_PAGE
   */
  public int doEndTag() throws JspException {

    // A shallow snapshot of the attribute values, which are later read to build the XML prompt
    // element.
    RepositoryItemPromptTag cloneReportPromptTag = (RepositoryItemPromptTag) this.clone();
    Credential repositoryCredential = null;
    ReportMetadata reportMetadata = null;

    HttpServletRequest httpServletRequest = (HttpServletRequest) pageContext.getRequest();
    ReportingTagUtil reportingTagUtil = ReportingTagUtil.getInstance();
    List messagesList = new ArrayList();

    HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
    HttpServletResponse response = (HttpServletResponse) pageContext.getResponse();
    // Prompt tags already accepted earlier on this page. It is created when absent and stored back
    // after the try block, so the next prompt tag sees this one.
    List reportPromptTagList = (List) pageContext.getAttribute(REPORT_PROMPT_TAGS);
    if (reportPromptTagList == null) {
      reportPromptTagList = new ArrayList();
    }
    JspWriter out = pageContext.getOut();

    List reportTagList = (List) pageContext.getAttribute(REPORT_TAGS);
    // A session is created if needed, so the credential map lookup below never runs on a null
    // session.
    HttpSession httpSession = request.getSession(false);
    if (httpSession == null) {
      httpSession = request.getSession(true);
    }

    Map credentialMap = (Map) httpSession.getAttribute(CREDENTIALS_MAP);

    // Matches this tag's repositoryItemName against the RepositoryItemTags recorded on the page.
    RepositoryItemTag reportTag = reportingTagUtil.getReportTag(reportTagList, this.repositoryItemName);

    String documentUri = null;
    ServiceBase service = null;
    try {
      // If the report tag or the credential map is missing, service and reportMetadata stay null
      // and are passed as null to the validator.
      if ((reportTag != null) && (credentialMap != null)) {

        documentUri = reportTag.getInputURI();

        request.setAttribute(REPOSITORY_CREDENTIAL_NAME, reportTag.repositoryCredentialName);

        repositoryCredential = (Credential) credentialMap.get(reportTag.repositoryCredentialName);

        if (repositoryCredential != null) {
          service = reportingTagUtil.getService(request, response, repositoryCredential, documentUri);
          reportMetadata = service.getMetadata(reportTag.inputURI);
        }
      }

      // Duplicate prompts are checked first and their messages go into the same list that
      // TagValidator appends to.
      validateReportPrompts(reportPromptTagList, messagesList, httpServletRequest.getLocale());

      TagValidator.getInstance().validateReportPrompt(request, response, reportMetadata, credentialMap, messagesList, reportTagList, this, reportTag,
          httpServletRequest.getLocale());

      // Any single message suppresses the whole prompt output, and the errors are rendered as HTML
      // instead.
      if (!messagesList.isEmpty()) {
        out.println(reportingTagUtil.generateHtmlForValidationErrors(messagesList, "ReportPromptTag"));
      } else {
        Map map = new HashMap();

        // For example, promptId "p1" gives the id "reportPromptTag_p1", and an empty promptId
        // gives "reportPromptTag_".
        map.put(ID, "reportPromptTag_" + cloneReportPromptTag.promptId);

        if (cloneReportPromptTag.promptId != null) {
          map.put(REPORT_PROMPT_ID, cloneReportPromptTag.promptId);
        }

        map.put(REPORT_NAME, cloneReportPromptTag.repositoryItemName);

        if (cloneReportPromptTag.parameterName != null) {
          map.put(REPORT_PARAMETER_NAME, cloneReportPromptTag.parameterName);
        }

        Document reportDocument = reportingTagUtil.generateXMLForPrompt(map);
        DOMSource source = new DOMSource(reportDocument);
        StreamResult result = new StreamResult(out);

        // A transformer built without a stylesheet copies the DOM as is, so the prompt element is
        // written straight into the page output.
        Transformer transformer = ReportingTagUtil.getTransformerFactory().newTransformer();

        transformer.setOutputProperty(OutputKeys.METHOD, "xml");
        transformer.transform(source, result);

        request.setAttribute(REPORT_LOCATION, reportTag.inputURI);
        // The included action reads the report location and the credential's username, password
        // and provider from these request attributes.
        request.setAttribute(Credential.CONSUMERUI_USERNAME, repositoryCredential.getUsername());
        request.setAttribute(Credential.CONSUMERUI_PASSWORD, repositoryCredential.getPassword());
        request.setAttribute(Credential.CONSUMERUI_PROVIDER, repositoryCredential.getProvider());

        if (this.parameterName != null) {
          request.setAttribute(REPORT_PARAMETER_NAME, this.parameterName);
        }

        request.setAttribute(REPORT_PROMPT_ID, promptId);

        ServiceTagHelper tagHelper = service.getServiceTagHelper();
        
        // The service-specific helper adds whatever further request attributes the included prompt
        // page needs.
        tagHelper.setPromptTagRequestAttributes(request, reportMetadata, credentialMap, reportTag);
              
        // Without a promptId, all of the item's prompts are wrapped in one form. For example, item
        // "Sales" yields the id "repositoryPromptsForm_Sales". With a promptId, the included
        // fragment is written without a form.
        if ((this.promptId == null) || this.promptId.equals("")) {
          String id = "repositoryPromptsForm_" + repositoryItemName;
          out.println();
          out.print("<form id='" + id + "'");
          
          String validateMethod = tagHelper.getFormValidateMethod();
          if (validateMethod != null) {
            out.print(" validateMethod='" + validateMethod + "'");
          }   
          out.println(">");
        }
        String url = "/reportingTaglib?actionName=DisplayPrompts";
      
        // The report tag's repository properties become extra query parameters of the
        // DisplayPrompts request.
        url = appendRepositoryProperties(url, reportTag.propertiesMap);
                
        // The included action writes into the same output, between the form tags when they are
        // present.
        pageContext.include(url);
        if ((this.promptId == null) || this.promptId.equals("")) {
          out.println("</form>");
        }

      }
    } catch (IOException ioe) {
      // No exception is rethrown, so the rest of the page still renders and EVAL_PAGE is returned.
      c_erLogger.logError("IO exception occurred " + ioe.getMessage(), ioe);
      c_erLogger.logDebug("Exit from method name:" + "doEndTag");
    } catch (TransformerException te) {
      c_erLogger.logError("TransformerException occurred while Transforming the Document", te);
    } catch (ERException er) {
      c_erLogger.logError("ERException occurred " + er.getMessage(), er);
      c_erLogger.logDebug("Exit from method name:" + "doEndTag");
    } catch (ServletException se) {
      c_erLogger.logError("ServletException occurred " + se.getMessage(), se);
      c_erLogger.logDebug("Exit from method name:" + "doEndTag");
    } catch (Exception e) {
      c_erLogger.logError("Exception occurred " + e.getMessage(), e);
      c_erLogger.logDebug("Exit from method name:" + "doEndTag");
    }

    pageContext.setAttribute(REPORT_PROMPT_TAGS, reportPromptTagList);

    return EVAL_PAGE;
  }
  
  /**
   * Appends each entry as "&key=value", with both parts URL-encoded in UTF-8. For example, key "a
   * b" with value "x&y" adds "&a+b=x%26y". HashMap order is unspecified, so the parameter order
   * can vary between calls.
   */
  private String appendRepositoryProperties(String url, HashMap properties) {
    if (properties == null) {
      return url;
    }
    
    Object key;
    Object value;
    for (Iterator iter = properties.keySet().iterator(); iter.hasNext();) {
      key = iter.next();
      value = properties.get(key);
      try {
        url = url + "&" + URLEncoder.encode(key.toString(), "UTF-8") + "=" + URLEncoder.encode(value.toString(), "UTF-8");
      } catch (UnsupportedEncodingException e) {
        // UTF-8 support is required of every Java platform, so this branch is not expected to run;
        // if it did, that pair would be left out.
        c_erLogger.logError("UnsupportedEncodingException", e);
      }
    }
    return url;
  }

  public void release() {
    super.release();
    // The field id is inherited from TagSupport, and it is cleared together with the two
    // attributes.
    id = null;
    repositoryItemName = null;
    parameterName = null;
  }

  /**
   * Two tags are equal when obj is an instance of this tag's class and the promptId, item name and
   * parameter name all match. The contains check in validateReportPrompts relies on this.
   */
  public boolean equals(Object obj) {

    if (obj == null) {
      return false;
    }

    if (this.getClass().isInstance(obj) == false) {
      return false;
    }

    RepositoryItemPromptTag temp = (RepositoryItemPromptTag) obj;

    return (this.promptId.equals(temp.getPromptId()) && this.repositoryItemName.equals(temp.getRepositoryItemName()) && this.parameterName
        .equals(temp.getParameterName()));
  }

  /**
   * Shallow copy: the strings are shared. The class implements Cloneable, so super.clone does not
   * fail and the null return is not reached.
   */
  public Object clone() {
    RepositoryItemPromptTag result = null;
    try {
      result = (RepositoryItemPromptTag) super.clone();
    } catch (CloneNotSupportedException e) {
      c_erLogger.logError(null, e);
    }
    return result;
  }

  /**
   * This is the method to validate the each report prompt.
   * 
   * @param reportPromptTagList
   * @param messagesList
   * @param locale
   * @return boolean
   */
  private boolean validateReportPrompts(List reportPromptTagList, List messagesList, Locale locale) {

    boolean valid = true;

    // A duplicate is reported with this tag's promptId in front of the localized message and is
    // not added to the list.
    if (isReportPromptIdDuplicate(reportPromptTagList)) {
      messagesList.add(this.promptId + " " + ResourceManager.getInstance().getProperty("ReportTaglib.ReportPrompt.Validation.Duplicate.ReportPromptId",
          ReportingTagUtil.getInstance().getErrorFileCompleteBundleName(), locale, new Object[0]));
      valid = false;
    } else {
      // A clone is stored because the container may reuse this tag instance for later tags on the
      // page, which would change the stored values.
      if (!reportPromptTagList.contains(this)) {
        reportPromptTagList.add(this.clone());
      }
    }

    return valid;
  }

  /**
   * With a non-empty promptId, the duplicate test compares prompt ids only. Without one, it
   * compares item names: two prompt tags without ids for item "Sales" collide, whatever their
   * parameter names are.
   */
  private boolean isReportPromptIdDuplicate(List reportPromptList) {

    boolean isPresent = false;
    RepositoryItemPromptTag reportPromptTag;

    for (Iterator itr = reportPromptList.iterator(); itr.hasNext();) {
      reportPromptTag = (RepositoryItemPromptTag) itr.next();

      if ((this.promptId != null) && (!("".equals(this.promptId)))) {
        if (this.promptId.equals(reportPromptTag.getPromptId())) {
          isPresent = true;
          break;
        }
      } else {
        // Calls equals on each stored tag's item name, so a stored tag whose name is null would
        // fail here.
        if (reportPromptTag.getRepositoryItemName().equals(this.repositoryItemName)) {
          isPresent = true;
          break;
        }
      }

    }

    return isPresent;
  }

}
