package com.qualara.report.taglib;

import com.qualara.er.util.ERLogger;
import com.qualara.report.taglib.util.ReportingTagUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Collects its nested ActionParameterTag children and writes them as one actionHandler element.
 * Implements Cloneable because clone() relies on super.clone().
 */
public class ActionHandlerTag extends BodyTagSupport implements Cloneable {

    static final long serialVersionUID = 0;
    final String      COPYRIGHT        = "Copyright SPSS Inc. 2007"; //$NON-NLS-1$

    private static final char   DATA_SEP   = ',';
    private static final String DATA_QUOTE = "'";

    private String                 i_event;
    private String                 i_partId;
    private String                 i_function;
    private ArrayList<ActionParameterTag>  i_actionParms;

    private static ERLogger c_erLogger = new ERLogger( ActionHandlerTag.class
            .getName() );

    /**
     * Sets the action event that triggers this handler.
     * @param event
     */
    public void setEvent( String event ) {
        i_event = event;
    }

    /**
     * Sets the function this action
     * @param function
     */
    public void setFunction( String function ) {
        i_function = function;
    }

    /**
     * Sets the partId this action handler goes with
     * @param partId
     */
    public void setPartId( String partId ) {
        i_partId = partId;
    }

    /**
     * Adds an action parameter to this action handler.
     * @param parm
     */
    public void addActionParm( ActionParameterTag parm ) {
        // Keeps a copy rather than the child tag itself, because the child's release() nulls its
        // name.
        i_actionParms.add( (ActionParameterTag)parm.clone() );
    }

    /**
     * Generates the XML for this object.
     * @param reportDocument
     * @param reportNode
     */
    public void generateChildXML( Document reportDocument, Node reportNode ) {
        // Builds "event,function,partId,parm1,...". For example, event "click", function "drill",
        // no partId and parameters "a,b" and "x" give click,drill,'','a,b',x. Event and function
        // are never quoted, and a null one is written as "null".
        StringBuffer actionText = new StringBuffer();
        actionText.append( i_event );
        actionText.append( DATA_SEP );
        actionText.append( i_function );
        actionText.append( DATA_SEP );

        // A missing partId is written as an empty quoted value, so parameter names always start at
        // the fourth field.
        if ( i_partId != null ) {
            actionText.append( quoteIfNecessary( i_partId ) );
        }
        else {
            actionText.append( DATA_QUOTE + DATA_QUOTE );
        }
        
        Iterator actionParmItr = i_actionParms.iterator();
        while ( actionParmItr.hasNext() ) {
            ActionParameterTag actionParm = (ActionParameterTag)actionParmItr
                    .next();
            
            actionText.append( DATA_SEP );
            // Every parameter needs a non-null name, because quoteIfNecessary calls indexOf on it.
            String name = quoteIfNecessary( actionParm.getName() );
            actionText.append( name );
        }
        
        Element actionNode = reportDocument.createElement( "actionHandler" );
        String actionData = actionText.toString();
        actionNode.setAttribute( "actionData", actionData );
        reportNode.appendChild( actionNode );
    }
    
    /**
     * A string value is encoded to allow it to be delimited with single quotes.  This is only
     * done if it contains a quote or a comma.
     * 
     * @param value
     * @return value if it doesn't need to be delimited with quotes (no commas or
     * single quotes).  Otherwise the value enclosed in quotes, with its internal
     * single quotes (') changed to double-single quotes ('').
     */
    private String quoteIfNecessary( String value ) {
        // For example, it's becomes 'it''s' and a,b becomes 'a,b'. The single quote is not a regex
        // metacharacter, so replaceAll matches it literally.
        int commaPos = value.indexOf( DATA_SEP );
        int quotePos = value.indexOf( DATA_QUOTE );
        
        if ( commaPos < 0 && quotePos < 0 ) {
            // No quotes and no commas.
            return value;
        }
        
        // add enclosing quotes and double-up any single quotes
        String doubled = value.replaceAll( DATA_QUOTE, DATA_QUOTE+DATA_QUOTE );
        return DATA_QUOTE + doubled + DATA_QUOTE;
    }

    /**
     * Called at the start of this tag's body.
     * @return EVAL_BODY_INCLUDE to include the content of the tag.
     * @throws JspException Thrown when a problem is encountered during tag processing.
     */
    public int doStartTag() throws JspException {
        // The list must be created here. With EVAL_BODY_INCLUDE the container never calls
        // doInitBody.
        i_actionParms = new ArrayList<ActionParameterTag>();

        return EVAL_BODY_INCLUDE;
    }

    /**
     * Called before the body content is evaluated; starts a new list of
     * action parameters.
     * @throws JspException Thrown when a problem is encountered during tag processing.
     */
    public void doInitBody() throws JspException {
        // Runs only when the body is buffered, which doStartTag never requests.
        i_actionParms = new ArrayList<ActionParameterTag>();
    }
  
  /**
   * releases reference to properties to facilitate 
   * GC
   */
  public void release(){
    super.release();
    // Needs doStartTag to have run first, since the list is created there. Clones hold their own
    // lists, so clearing this one leaves them intact.
    i_actionParms.clear();
    i_event = null;
    i_function = null;
    i_partId = null;
  }
  
  /**
   * notifies parent RepositoryItemTag of this ActionHandler
   */
  public int doEndTag() throws JspException {

    // Without an enclosing RepositoryItemTag, an error is written into the page instead of being
    // thrown, and the page still continues.
    RepositoryItemTag reportTag = (RepositoryItemTag)BodyTagSupport.findAncestorWithClass(this, RepositoryItemTag.class);

      if( reportTag != null)
      {
          reportTag.addActionHandler(this);
      }
      else{
        HttpServletRequest httpServletRequest = (HttpServletRequest) pageContext.getRequest();
        List messagesList = new ArrayList();
        String message = ReportingTagUtil.getTagWrongLocationErrorMessage(httpServletRequest
                .getLocale(), RepositoryItemTag.class);
        messagesList.add(message);
        JspWriter jspWriter = pageContext.getOut(); 
        try {
            jspWriter.println(ReportingTagUtil.getInstance().generateHtmlForValidationErrors(messagesList, "ActionHandlerTag"));
        } catch (IOException e) {
            c_erLogger.logError( "IOException occurred", e );
        } 
    }
    return EVAL_PAGE;
  }
    /**
     * @return a copy of this object holding clones of its action parameters
     */
    public Object clone() {
        ActionHandlerTag copy = null;

        try {
            // The class implements Cloneable, so super.clone() does not throw here.
            copy = (ActionHandlerTag)super.clone();
        }
        catch ( CloneNotSupportedException e ) {
        }

        // Copies each parameter so the clone does not share a list that release() later clears.
        // Needs doStartTag to have run first.
        copy.i_actionParms = new ArrayList<ActionParameterTag>( i_actionParms.size() );
        Iterator itr = i_actionParms.iterator();
        while ( itr.hasNext() ) {
            ActionParameterTag parm = (ActionParameterTag)itr.next();
            copy.i_actionParms.add( (ActionParameterTag)parm.clone() );
        }

        return copy;
    }
}
