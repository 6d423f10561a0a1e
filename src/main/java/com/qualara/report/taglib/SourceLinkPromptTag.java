/*
 * A JSP tag without a body that describes one source-link prompt. Setters collect its attributes.
 * At the end tag the handler registers itself with the nearest enclosing RepositoryItemTag;
 * without one, it prints a localized validation error into the page instead. generateChildXML
 * later turns the attributes into a sourceLinkPrompt element, and equals decides identity by the
 * target name parameter alone.
 */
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

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SourceLinkPromptTag
    extends TagSupport
    implements Cloneable, ReportingTaglibConstants
{

  final String COPYRIGHT = "Copyright Example Corp. 2006"; //$NON-NLS-1$

  private static final long serialVersionUID = 0L;

  
  protected String promptId=null;
  
  
  protected String targetNameParameter=null;
  
  
  protected String parameterValue=null;
  
  
  protected String validateJSFunction=null;
  
  
  protected String getValueJSFunction=null;
  
  /**
   * Shared by all instances and used only to log write and clone failures, which are never
   * rethrown.
   */
  private static ERLogger c_erLogger = new ERLogger(SourceLinkPromptTag.class.getName());

  public SourceLinkPromptTag()
  {
    super();
  }
  
  
  public String getPromptId()
  {
    return promptId;
  }

  
  public void setPromptId( String promptId_ )
  {
    promptId = promptId_;
  }

  
  public String getTargetNameParameter()
  {
    return targetNameParameter;
  }

  
  public void setTargetNameParameter( String targetNameParameter_ )
  {
    targetNameParameter = targetNameParameter_;
  }

  
  public String getGetValueJSFunction()
  {
    return getValueJSFunction;
  }

  
  public void setGetValueJSFunction( String getValueJSFunction_ )
  {
    getValueJSFunction = getValueJSFunction_;
  }
  
  
  public String getValidateJSFunction()
  {
    return validateJSFunction;
  }

  
  public void setValidateJSFunction( String validateJSFunction_ )
  {
    validateJSFunction = validateJSFunction_;
  }

  
  /**
   * Returning SKIP_BODY ignores any body content, and all the work waits for doEndTag, when every
   * attribute setter has run.
   */
  public int doStartTag()
    throws
      JspException
  {
    
    return SKIP_BODY;
  }

  
  public int doEndTag()
    throws
      JspException
  {
    
    // findAncestorWithClass walks the whole parent chain, so other tags may sit between this one
    // and the RepositoryItemTag.
    RepositoryItemTag reportTag = (RepositoryItemTag)findAncestorWithClass( 
                                                                  this,
                                                                  RepositoryItemTag.class );
    if ( reportTag != null )
    {
      reportTag.addsourceLinkPrompt( this );
    }
    else
    {      
      // Without an enclosing RepositoryItemTag the prompt is dropped, and an error localized to
      // the request locale is written in place of the tag.
      HttpServletRequest httpServletRequest = (HttpServletRequest)pageContext.getRequest();
    
      List<String> messagesList = new ArrayList<String>();
      String message = ReportingTagUtil.getTagWrongLocationErrorMessage( 
                                           httpServletRequest.getLocale(), 
                                           RepositoryItemTag.class );
      messagesList.add( message );
      
      JspWriter jspWriter = pageContext.getOut();
      try
      {
        jspWriter.println( ReportingTagUtil.getInstance().
                           generateHtmlForValidationErrors( 
                                                    messagesList,
                                                    "SourceLinkPromptTag" ) );       //$NON-NLS-1$
      }
      catch ( IOException e )
      {
        c_erLogger.logError("IOException occurred", e);
      }
       
    }
    // EVAL_PAGE is returned in both branches, and a failed write is only logged, so a misplaced
    // tag never stops the rest of the page.
    return EVAL_PAGE;
  }

  
  /**
   * Resets all five attributes to null after the parent class state has been reset.
   */
  public void release()
  {
    super.release();
    promptId = null;
    targetNameParameter = null;
    parameterValue = null;
    getValueJSFunction = null;
    validateJSFunction = null;
  }

  /**
   * Two prompts are equal when their targetNameParameter values match, whatever their other
   * attributes. For example, prompts with promptId a and b but the same target compare equal.
   * isInstance also accepts subclasses of this object's class.
   */
  public boolean equals(Object obj) {
	  if (obj == null) {
		  return false;
	  }
	  if (!this.getClass().isInstance(obj)) {
		  return false;
	  }
	  SourceLinkPromptTag temp = (SourceLinkPromptTag)obj;
	  return (this.targetNameParameter.equals(temp.getTargetNameParameter()));
  }

  /**
   * Object.clone makes a field-by-field copy, so the clone shares the same String values. The
   * catch branch only logs and leaves the result null.
   */
  public Object clone() {
    SourceLinkPromptTag sourceLinkPromptTag = null;
    try {
		sourceLinkPromptTag = (SourceLinkPromptTag)super.clone();
	} catch (CloneNotSupportedException e) {
		c_erLogger.logError(null, e);
	}
	return sourceLinkPromptTag;
  }


  public String getParameterValue() {
	return parameterValue;
  }


  public void setParameterValue(String parameterValue) {
	this.parameterValue = parameterValue;
  }
  
  
  /**
   * Appends one sourceLinkPrompt element, created by reportDocument, under reportNode. For
   * example, a target name plus promptId p1 with the rest unset yields an element carrying only
   * the TARGET_NAME_PARAMETER and PROMPT_ID attributes.
   */
  public void generateChildXML( Document reportDocument, Node reportNode )
  {
    Element promptNode = reportDocument.createElement( 
                                                "sourceLinkPrompt" ); //$NON-NLS-1$
    // The target name is written unconditionally, and the four optional attributes below are added
    // only when non-null.
    promptNode.setAttribute(
                          TARGET_NAME_PARAMETER,
                         targetNameParameter );
    if ( promptId != null )
    {
      promptNode.setAttribute( 
                            PROMPT_ID,
                            promptId );
    }
    if ( parameterValue != null )
    {
      promptNode.setAttribute( 
                            PARAMETER_VALUE,
                            parameterValue );
    }
    if ( getValueJSFunction != null )
    {
      promptNode.setAttribute( 
                            GET_VALUE_JS_FUNCTION,
                            getValueJSFunction );
    }
    if ( validateJSFunction != null )
    {
      promptNode.setAttribute( 
                            VALIDATE_JS_FUNCTION,
                            validateJSFunction );
    }
    reportNode.appendChild( promptNode );
  }
  
  
}
