/*
 * A JSP tag without a body that names a column and the target parameter it feeds for a source
 * link. At its end tag it records both values in an info map and registers with the nearest
 * enclosing SourceLinkRepositoryItemTag, which keeps a clone. Without such an ancestor it prints a
 * localized error instead. equals compares both values, which lets the parent drop duplicates.
 */
package com.qualara.report.taglib;

import com.qualara.er.extension.util.ResourceManager;
import com.qualara.er.util.ERLogger;
import com.qualara.report.taglib.util.ReportingTagUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

public class SourceLinkVariableTag
    extends TagSupport
    implements Cloneable, ReportingTaglibConstants
{
  
  final String COPYRIGHT = "Copyright Example Corp. 2006"; //$NON-NLS-1$

  protected String columnName = ""; //$NON-NLS-1$

  protected String targetNameParameter = ""; //$NON-NLS-1$

  /**
   * Rebuilt at each end tag, holding columnName under COLUMN_NAME and targetNameParameter under
   * TARGET_NAME_PARAMETER.
   */
  protected Map sourceLinkVariableInfoMap = null;
  
  private static ERLogger c_erLogger = new ERLogger(SourceLinkPromptTag.class.getName());
    
  public SourceLinkVariableTag()
  {
    super();
  }
  
  
  public String getColumnName()
  {
    return columnName;
  }

  
  public void setColumnName( String columnName_ )
  {
    columnName = columnName_;
  }

  
  public String getTargetNameParameter()
  {
    return targetNameParameter;
  }

  
  public void setTargetNameParameter( String targetNameParameter_ )
  {
    targetNameParameter = targetNameParameter_;
  }

  
  public int doStartTag() throws JspException
  {
    // SKIP_BODY, because the tag reads only its attributes.
    return SKIP_BODY;
  }

  
  public int doEndTag() throws JspException
  {
    sourceLinkVariableInfoMap = new HashMap();
    sourceLinkVariableInfoMap.put( COLUMN_NAME, columnName );
    sourceLinkVariableInfoMap.put( TARGET_NAME_PARAMETER,
                                   targetNameParameter );
    SourceLinkRepositoryItemTag sourceLinkReportTag = 
    	(SourceLinkRepositoryItemTag)findAncestorWithClass( 
                                                  this,
                                                  SourceLinkRepositoryItemTag.class );
    if ( sourceLinkReportTag != null )
    {
      // The parent stores a clone only if no registered variable has the same column name and
      // target parameter.
      sourceLinkReportTag.addsourceLinkVariable( this );
    }
    else
    {      
      HttpServletRequest httpServletRequest = (HttpServletRequest)pageContext.getRequest();
    
      List messagesList = new ArrayList();
      // The error text is looked up by key in the error bundle named by ReportingTagUtil, in the
      // request locale, with no message arguments.
      messagesList.add( ResourceManager.getInstance().
                            getProperty( 
                                    "ReportTaglib.Cannot.Find.SourceLinkReport.Ancestor",             //$NON-NLS-1$
                                     ReportingTagUtil.getInstance().getErrorFileCompleteBundleName(),
                                     httpServletRequest.getLocale(),
                                     new Object[]{} ) );
      
      JspWriter jspWriter = pageContext.getOut();
      try
      {
        jspWriter.println( ReportingTagUtil.getInstance().
                           generateHtmlForValidationErrors( 
                                                    messagesList,
                                                    "SourceLinkVariableTag" ) );       //$NON-NLS-1$
      }
      catch ( IOException e )
      {
        c_erLogger.logError("IOException occurred", e);
      }
       
    }
    
    // EVAL_PAGE is returned in both branches, so a misplaced variable tag does not stop the page.
    return EVAL_PAGE;
  }

  
  public void release()
  {
    super.release();
    // Unlike the empty-string defaults set at construction, release leaves both fields null.
    columnName = null;
    targetNameParameter = null;
  }

  public boolean equals(Object obj) {
	  if (obj == null) {
		  return false;
	  }
	  if (!this.getClass().isInstance(obj)) {
		  return false;
	  }
	  SourceLinkVariableTag temp = (SourceLinkVariableTag)obj;
	  // For example, column SALES with target p1 equals another SALES with p1 but not SALES with
	  // p2.
	  return (this.columnName.equals(temp.getColumnName()) && this.targetNameParameter.equals(temp.getTargetNameParameter()));
  }

  public Object clone() {
    SourceLinkVariableTag sourceLinkVariableTag = null;
    try {
      // Shallow field copy, so the clone shares the two Strings and the info map reference.
      sourceLinkVariableTag = (SourceLinkVariableTag)super.clone();
    } catch (CloneNotSupportedException e) {
      c_erLogger.logError(null, e);
    }
	return sourceLinkVariableTag;
  }
  
}
