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

/**
 * 
 * This class implements the outputLocation Tag for the ER Report Extension 
 * It is the output location tag that allows the previous historic object 
 * location to be changed.
 */
public class OutputLocationTag extends TagSupport implements ReportingTaglibConstants {

  private static final long serialVersionUID = 0L;
    
  private static ERLogger c_erLogger = new ERLogger( OutputLocationTag.class.getName() );
    
    /** 
    * The output id for this output tag
  */
    private String outputId = null;

  /**
   * The location for this outputTag which can override the 
   * the location of an already existing historic object
   */
    private String location = null;
    
    /**
     * The optional part id for this output location
     */
    private String partId = null;
    
  /**
   * Returns the optional part id for this output location.
   */
  public String getPartId(){
      return partId;  
  }
    
    public void setPartId( String partId ){
        this.partId = partId;
    }
    
  
    public String getOutputId(){
        return outputId;
    }
    
    public void setOutputId( String outputId){
        this.outputId = outputId;
    }
    
    public String getLocation(){
        return location;
    }
    
    public void setLocation( String location){
        this.location = location;
    }

    /**
     * Called at the start of this tag's body.
    * 
    * @return SKIP_BODY to skip the body of the tag. 
    * 
    * @throws JspException Thrown when a problem is encountered during tag processing.
     */
    public int doStartTag() throws JspException {
        return SKIP_BODY;
    }
    
    /**
     * Saves this output location object into the parent report tag.
     */
    public int doEndTag() throws JspException {

      // Without a RepositoryItemTag ancestor, an error message is written into the page and
      // evaluation continues.
      RepositoryItemTag repositoryTag = (RepositoryItemTag)findAncestorWithClass(this, RepositoryItemTag.class);
          if( repositoryTag != null ){
        repositoryTag.addOutputLocation( this );
    }
    else{
        HttpServletRequest httpServletRequest = (HttpServletRequest) pageContext.getRequest();
        List<String> messagesList = new ArrayList<String>();
        String message = ReportingTagUtil.getTagWrongLocationErrorMessage( httpServletRequest.getLocale(), RepositoryItemTag.class );
        messagesList.add(message);
        JspWriter jspWriter = pageContext.getOut(); 
        try {
            jspWriter.println(ReportingTagUtil.getInstance().generateHtmlForValidationErrors(messagesList, "OutputLocationTag"));
        } catch (IOException e) {
            c_erLogger.logError( "IOException occurred", e );
    }
    }
      
        return EVAL_PAGE;
    }
    
    /**
     * Performs a shallow copy of this object
     * @return An OutputLocationTag clone of the original object
     */
    public Object clone(){
        // Builds a fresh instance through the setters instead of super.clone(). Only outputId,
        // location and partId carry over, not the page context or parent.
        OutputLocationTag outTag = new OutputLocationTag();
        outTag.setOutputId( getOutputId() );
        outTag.setLocation( getLocation() );
        outTag.setPartId( getPartId() );
        
        return outTag;
    }
    
    /**
     * releases reference to properties to facilitate 
     * GC
     */
    public void release(){
      super.release();
      outputId = null;
      location = null;
    }

  /**
   * Compares the output id and location of the object with this instance.
   * @param obj object to compare with
   * @return true if output id and location are equal to this instance's
   */
  public boolean equals(Object obj) {
    if(obj == null){
        return false;
    }
    // Accepts any instance of this object's runtime class, including subclasses.
    if (!this.getClass().isInstance(obj)) {
        return false;
    }

    OutputLocationTag temp = (OutputLocationTag) obj;
    
    // partId plays no part in equality. This instance's location must be non-null. A null location
    // on the other object just gives false.
    if( outputId == null ){
        return ( (temp.getOutputId() == null) && location.equals( temp.getLocation() ) );
    }
    
    return (outputId.equals( temp.getOutputId() ) && 
        location.equals( temp.getLocation() ) );
}

  /**
   * Generates XML for the OutputLocationTag and appends it to the specified report 
   * node
   * 
   *   <outputLocation outputId="..." 
   *                   location="..."
   *                   partId="..."
   *   />
   *                   
   * @param reportDocument  Document to call element creation method on.
   * @param reportNode  Node to append the output location tag as a child to.
   */
  public void generateChildXML(Document reportDocument, Node reportNode) {
    Element outputLocationNode = reportDocument.createElement("outputLocation"); 
    // outputId and location are always set, even when null. partId is written only when present.
    outputLocationNode.setAttribute(OUTPUT_ID, outputId);
    outputLocationNode.setAttribute(LOCATION, location);

    if( partId != null ){
        outputLocationNode.setAttribute(PART_ID, partId);
    }

    reportNode.appendChild(outputLocationNode);
  }
}
