package com.qualara.report.taglib;

import com.qualara.er.util.ERLogger;
import com.qualara.report.taglib.util.ReportingTagUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Bodyless leaf tag that hands itself to the nearest enclosing ActionHandlerTag, which stores a
 * clone of it.
 */
public class ActionParameterTag extends TagSupport implements
        ReportingTaglibConstants, Cloneable {

    final String COPYRIGHT = "Copyright SPSS Inc. 2007"; //$NON-NLS-1$

    private String i_name;

    private static ERLogger c_erLogger = new ERLogger(
            ActionParameterTag.class.getName());

    /**
     * @return the name of this parameter.
     */
    public String getName() {
        return i_name;
    }

    /**
     * Sets the name of this parameter.
     * @param name
     */
    public void setName(String name) {
        i_name = name;
    }

    /**
     * Called at the start of this tag's body.
  * 
  * @return SKIP_BODY to skip the body of the tag. 
  *          
  * @throws JspException
     */
    public int doStartTag() throws JspException {
        // Any body content is ignored; only the name attribute matters.
        return SKIP_BODY;
    }

    /**
     * Adds this parameter to the enclosing action handler tag.
     * @return Returns EVAL_PAGE to continue evaluating the JSP page.
     * @throws JspException Thrown when a problem is encountered during tag processing.
     */
    public int doEndTag() throws JspException {
        // Only the nearest ActionHandlerTag ancestor receives the parameter. If there is none, an
        // error message is written and the page continues.
        ActionHandlerTag  handler = 
          (ActionHandlerTag) findAncestorWithClass(this, ActionHandlerTag.class);
        if (handler != null) {
          handler.addActionParm(this);
        }
        else{
          HttpServletRequest httpServletRequest = (HttpServletRequest) pageContext.getRequest();
          List messagesList = new ArrayList();
          String message = ReportingTagUtil.getTagWrongLocationErrorMessage(httpServletRequest
                  .getLocale(), ActionHandlerTag.class);
          messagesList.add(message);
          JspWriter jspWriter = pageContext.getOut(); 
          try {
              jspWriter.println(ReportingTagUtil.getInstance().generateHtmlForValidationErrors(messagesList, "ActionParameterTag"));
          } catch (IOException e) {
              c_erLogger.logError( "IOException occurred", e );
          } 
      }
        return EVAL_PAGE;
    }
  
  /**
   * releases reference to properties to facilitate 
   * GC
   */
  public void release(){
    // Clones taken earlier in doEndTag keep their own reference to the name.
    i_name = null;
    super.release();
  }
  
    /**
     * @return a shallow clone of this object
     */
    public Object clone() {
        ActionParameterTag copy = null;

        try {
            // Shallow copy. The name is an immutable String, so sharing it is harmless. If cloning
            // failed, null would be returned after logging.
            copy = (ActionParameterTag)super.clone();
        }
        catch (CloneNotSupportedException e) {
            c_erLogger.logError( null, e);
        }

        return copy;
    }
}
