/*
 * A JSP body tag that gathers SourceLinkVariableTag children and then hands itself to the nearest
 * enclosing RepositoryItemTag. Child tags run inside the body and call addsourceLinkVariable,
 * which stores de-duplicated clones. At the end tag, the source name and link type go into an info
 * map and the tag registers with its ancestor or prints a localized error. The variable list is
 * then cleared. sourceName is exposed under two property names, sourceName and sourceReportName.
 */
package com.qualara.report.taglib;

import com.qualara.er.util.ERLogger;
import com.qualara.report.taglib.util.ReportingTagUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class SourceLinkRepositoryItemTag
    extends BodyTagSupport
    implements Cloneable, ReportingTaglibConstants
{
 
  final String COPYRIGHT = "Copyright Example Corp. 2006"; //$NON-NLS-1$

  protected String sourceName = ""; //$NON-NLS-1$

  protected String linkType= ""; //$NON-NLS-1$
  
  /**
   * Rebuilt at every end tag, with the source name under SOURCE_REPORT_NAME and the link type
   * under LINK_TYPE.
   */
  protected Map sourceLinkRepositoryItemInfoMap = null;
  
  protected List sourceLinkVariables = new ArrayList();
  
  private static ERLogger c_erLogger = new ERLogger(SourceLinkPromptTag.class.getName());
    
  public SourceLinkRepositoryItemTag()
  { 
    super();
  }
  
  public String getLinkType()
  {
	  return linkType;
  }
  
  public void setLinkType( String linkType_ )
  {
	  linkType = linkType_;
  }
  
  
  public String getSourceReportName()
  {
    return sourceName;
  }

  
  public void setSourceName( String sourceReportName_ )
  {
    sourceName = sourceReportName_;
  }

  
  public String getSourceName()
  {
    return sourceName;
  }

  
  /**
   * Alias of setSourceName, since both properties write the same field.
   */
  public void setSourceReportName( String sourceReportName_ )
  {
    sourceName = sourceReportName_;
  }
  
  
  public List getSourceLinkVariables()
  {
    return sourceLinkVariables;
  }


  public void setSourceLinkVariables( List sourceLinkVariables_ )
  {
    sourceLinkVariables = sourceLinkVariables_;
  }


  /**
   * contains relies on SourceLinkVariableTag.equals, so a later variable with the same column name
   * and target parameter is ignored and the first one is kept. A clone is stored so that the child
   * handler can be reused with new attribute values without changing the stored entry.
   */
  public void addsourceLinkVariable( SourceLinkVariableTag sourceLinkVariableTag_ )
  {
    if ( !sourceLinkVariables.contains( sourceLinkVariableTag_ ) )
    {
      sourceLinkVariables.add( sourceLinkVariableTag_.clone() );
    }
  }
  
  
  public int doStartTag()
    throws
      JspException
  {
    // EVAL_BODY_INCLUDE writes the body straight into the page output, and that body is where the
    // child variable tags register themselves.
    return EVAL_BODY_INCLUDE;
  }
  
  public void doInitBody()
    throws
      JspException
  {
    sourceLinkVariables = new ArrayList();
  }

  
  public int doEndTag()
    throws
      JspException
  {
    sourceLinkRepositoryItemInfoMap = new HashMap();
    
	sourceLinkRepositoryItemInfoMap.put(SOURCE_REPORT_NAME,sourceName);
	sourceLinkRepositoryItemInfoMap.put(LINK_TYPE,linkType);
	    
    RepositoryItemTag reportTag = (RepositoryItemTag)findAncestorWithClass( 
                                                                  this,
                                                                  RepositoryItemTag.class );
    if ( reportTag != null )
    {
      // The parent receives this handler while sourceLinkVariables is still filled. The list is
      // cleared right after this call, so anything the parent needs from it must be taken here,
      // for example through clone.
      reportTag.addsourceLinkReport( this );
    }
    else
    {      
      HttpServletRequest httpServletRequest = (HttpServletRequest)pageContext.getRequest();
    
      List messagesList = new ArrayList();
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
                                                    "SourceLinkReportTag" ) );        //$NON-NLS-1$
      }
      catch ( IOException e )
      {
        c_erLogger.logError("IOException occurred", e);
      }
       
    }
    releaseChildTagsLists();
    
    return EVAL_PAGE;
  }

  
  public void release()
  {
    super.release();
    sourceName = null;
    linkType = null;
  }


  private void releaseChildTagsLists()
  {
    sourceLinkVariables.clear();
  }

  public boolean equals(Object obj) {
	  if (obj == null) {
		  return false;
	  }
	  if (!this.getClass().isInstance(obj)) {
		  return false;
	  }
	  SourceLinkRepositoryItemTag temp = (SourceLinkRepositoryItemTag)obj;
	  // Identity is the pair of source name and link type, and the variable list plays no part.
	  return (this.sourceName.equals(temp.getSourceReportName()) && this.linkType.equals(temp.getLinkType()));
  }

  /**
   * The variables are cloned into a new list before super.clone, and that list then replaces the
   * shared reference in the shallow copy. Clearing this handler's list later therefore leaves the
   * copy intact.
   */
  public Object clone() {
    SourceLinkRepositoryItemTag sourceLinkReportTag = null;
    try {
      List cloneSourceLinkVariables = new ArrayList();
      cloneSourceLinkVariablesList(cloneSourceLinkVariables);
      sourceLinkReportTag = (SourceLinkRepositoryItemTag)super.clone();
      sourceLinkReportTag.sourceLinkVariables= cloneSourceLinkVariables;
    } catch (CloneNotSupportedException e) {
      c_erLogger.logError(null, e);
    }
	return sourceLinkReportTag;
  }
   
  private void cloneSourceLinkVariablesList(List cloneSourceLinkVariables) {
    Iterator itr = sourceLinkVariables.iterator();
    while (itr.hasNext()){
      SourceLinkVariableTag sourceLinkVariableTag = (SourceLinkVariableTag)itr.next();
      cloneSourceLinkVariables.add(sourceLinkVariableTag.clone());
    }
  }

}
