/*
 * Renders a report item in a JSP page as an XML fragment and, once per page, writes the CSS and
 * script tags that fragment needs. The container calls the tag in order: doStartTag resets the
 * body properties, doInitBody gives fresh child lists and an empty property map, the add methods
 * collect child tags, doAfterBody parses the body text into properties, and doEndTag does the
 * work. doEndTag clones the tag and checks the clone against tags already rendered on the page and
 * against session credentials. It then builds a DOM through ReportingTagUtil and streams it
 * through an XSLT copy to the page writer.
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

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implements Cloneable so that doEndTag can validate, store and render a copy whose child lists
 * are element-wise copies, while this instance's own lists are cleared for its next use.
 */
public class RepositoryItemTag extends BodyTagSupport implements
        ReportingTaglibConstants, Cloneable {

    private static final long serialVersionUID = 0L;

    final String COPYRIGHT = "Copyright SPSS Inc. 2006";

    /**
     * Property indicating whether the JavaScript and CSS files that are needed for operations on the report.
     */
    private static final String FRAMEWORK_DONE = "TAG_FRAMEWORK_DONE";

    /**
     * XSLT content
     */
    private static final String XSLT = "<?xml version=\"1.0\"?>" +
            "<xsl:stylesheet version=\"1.0\"" +
            "    xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">" +
            "    <xsl:template match=\"*\">" +
            "        <xsl:copy>" +
            "            <xsl:copy-of select=\"@*\" />" +
            "            <xsl:apply-templates/>" +
            "            <xsl:if test=\"not(node())\">" +
            "                <xsl:text> </xsl:text>" +
            "            </xsl:if>" +
            "        </xsl:copy>" +
            "    </xsl:template>" +
            "</xsl:stylesheet>";

    // -----------------------------------------------------------------
    // tag properties
    protected String name = "";

    /**
     * Backs both the inputURI and reportDefinitionURI attributes, and also serves as the default
     * output id for output locations that have none.
     */
    protected String inputURI = "";

    protected String repositoryCredentialName = "";

    /**
     * Defaults to HTML when the attribute is absent; the value is passed unchanged into the report
     * XML as OUTPUT_TYPE.
     */
    protected String outputType = "HTML";

    protected String location = "";

    protected String activate = "";

    protected String showTitle = "";

    protected String title = "";

    protected String showToolBar = "";

    protected String showNavigationBar = "";

    /**
     * Filled from the tag body by doAfterBody and null for a tag without a body. Each entry ends
     * up twice in the output: as an attribute on the report element and as a property child
     * element.
     */
    protected HashMap propertiesMap = null;

    /**
     * Width of the report
     */
    private int width = 0;

    /**
     * Height of the report
     */
    private int height = 0;

    // child tags
    protected List sourceLinkPrompts = new ArrayList();

    /**
     * Like the other child lists, this holds clones added through the add methods. doInitBody
     * replaces it and releaseChildTagsLists empties it at the end of each doEndTag.
     */
    protected List sourceLinkReports = new ArrayList();

    /**
     * Unlike the other lists, filled without a duplicate check, so adding the same action twice
     * renders it twice.
     */
    private ArrayList<ActionHandlerTag> actions = new ArrayList<ActionHandlerTag>();

    private List<OutputLocationTag> outputLocations = new ArrayList<OutputLocationTag>();

    /**
     * Logger.
     */
    private static ERLogger c_erLogger = new ERLogger(RepositoryItemTag.class
            .getName());

    // -----------------------------------------------------------------
    // setter and getter for tag properties
    public String getActivate() {
        return activate;
    }

    public void setActivate(String activate) {
        this.activate = activate;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOutputType() {
        return outputType;
    }

    public void setOutputType(String outputType) {
        this.outputType = outputType;
    }

    public String getInputURI() {
        return inputURI;
    }

    /**
     * @param reportDefinitionURI The inputURI to set.
     */
    public void setReportDefinitionURI(String reportDefinitionURI) {
        // Writes the same field as setInputURI, so whichever of the two setters is called last
        // decides the value.
        this.inputURI = reportDefinitionURI;
    }

    /**
     * @return Returns the inputURI.
     */
    public String getReportDefinitionURI() {
        return inputURI;
    }

    /**
     * @param reportDefinitionURI The inputURI to set.
     */
    public void setInputURI(String reportDefinitionURI) {
        // Alias of setReportDefinitionURI; both attribute names map onto inputURI.
        this.inputURI = reportDefinitionURI;
    }

    /**
     * @return Returns the repositoryCredentialName.
     */
    public String getRepositoryCredentialName() {
        return repositoryCredentialName;
    }

    /**
     * @param repositoryCredentialName The repositoryCredentialName to set.
     */
    public void setRepositoryCredentialName(String repositoryCredentialName) {
        this.repositoryCredentialName = repositoryCredentialName;
    }

    // -----------------------------------------------------------------
    // setter and getter for child tags

    /**
     * @return Returns the sourceLinkPrompts.
     */
    public List getSourceLinkPrompts() {
        return sourceLinkPrompts;
    }

    /**
     * @param sourceLinkPrompts The sourceLinkPrompts to set.
     */
    public void setSourceLinkPrompts(List sourceLinkPrompts) {
        this.sourceLinkPrompts = sourceLinkPrompts;
    }

    /**
     * @return Returns the sourceLinkReports.
     */
    public List getSourceLinkReports() {
        return sourceLinkReports;
    }

    /**
     * @param sourceLinkReports The sourceLinkReports to set.
     */
    public void setSourceLinkReports(List sourceLinkReports) {
        this.sourceLinkReports = sourceLinkReports;
    }

    /**
     * @return Returns list of outputLocation tag
     */
    public List<OutputLocationTag> getOutputLocations() {
        return outputLocations;
    }

    /**
     * @param outputLocations List of output location tag
     */
    public void setOutputLocations(List<OutputLocationTag> outputLocations) {
        this.outputLocations = outputLocations;
    }

    /**
     * Skips a prompt that the list already contains by that child's equals, and stores a clone
     * rather than the passed instance.
     */
    public void addsourceLinkPrompt(SourceLinkPromptTag sourceLinkPromptTag) {
        if (!this.sourceLinkPrompts.contains(sourceLinkPromptTag)) {
            this.sourceLinkPrompts.add(sourceLinkPromptTag.clone());
        }
    }

    /**
     * Same rule as for prompts: duplicates by equals are dropped, and a clone is stored.
     */
    public void addOutputLocation(OutputLocationTag outputLocationTag) {
        if (!this.outputLocations.contains(outputLocationTag)) {
            this.outputLocations.add((OutputLocationTag) outputLocationTag
                    .clone());
        }
    }

    /**
     * Same rule again: the contains check uses the child's equals, and the list keeps a clone.
     */
    public void addsourceLinkReport(
            SourceLinkRepositoryItemTag sourceLinkReportTag) {
        if (!this.sourceLinkReports.contains(sourceLinkReportTag)) {
            this.sourceLinkReports.add(sourceLinkReportTag.clone());
        }
    }

    /**
     * Stores a clone of every action, with no contains check.
     */
    public void addActionHandler(ActionHandlerTag action) {
        actions.add((ActionHandlerTag) action.clone());
    }

    // -----------------------------------------------------------------
    // Reporting Tag operation methods

    public int doStartTag() throws JspException {
        // EVAL_BODY_BUFFERED makes the container supply bodyContent, which doAfterBody reads as
        // property text. A tag without a body skips doInitBody, so the properties of a pooled
        // tag's previous use are dropped here.
        this.propertiesMap = null;
        return EVAL_BODY_BUFFERED;
    }

    /**
     * Override it to rerun the child tags again. Otherwise, the child tags of
     * the last tag can be displayed for the current tag(like the embedded tags
     * can be displayed in the next embedded tag).
     *
     */
    public void doInitBody() throws JspException {
        // The container calls this only when the tag has a body. For a tag without a body,
        // propertiesMap stays null, as doStartTag left it.
        this.sourceLinkPrompts = new ArrayList();
        this.sourceLinkReports = new ArrayList();
        this.outputLocations = new ArrayList();
        this.actions = new ArrayList();
        // doAfterBody writes into this map without a null check, so the map must exist before the
        // body is evaluated.
        this.propertiesMap = new HashMap();
    }

    /**
     * @see IterationTag#doAfterBody()
     */
    public int doAfterBody() throws JspException {

        // The body is trimmed first, so a body of only whitespace leaves propertiesMap empty and
        // adds no property attributes or elements.
        if (bodyContent != null) {
            String value = bodyContent.getString().trim();
            if (value.length() > 0) {
                ReportingTagUtil.getInstance().setProperties(value,
                        propertiesMap);
            }
        }
        // SKIP_BODY means the body is evaluated once; properties come from that single pass.
        return SKIP_BODY;
    }

    /**
     * @see Tag#doEndTag()
     */
    public int doEndTag() throws JspException {

        // Everything after this point works on the clone. The clone is the object stored in the
        // page's tag list, so it must keep its child lists after this instance clears its own at
        // the end of the method.
        RepositoryItemTag cloneReportTag = (RepositoryItemTag) this.clone();

        ReportingTagUtil reportingTagUtil = ReportingTagUtil.getInstance();

        HttpServletRequest request = (HttpServletRequest) pageContext
                .getRequest();
        HttpServletResponse response = (HttpServletResponse) pageContext
                .getResponse();

        // messages for tag validation
        List messagesList = new ArrayList();
        // Page-scope list of clones of the report tags already handled on this page. Name
        // duplicates are checked against it, and a new list is started for the first tag on a
        // page.
        List reportTagList = (List) pageContext.getAttribute(REPORT_TAGS);

        if (reportTagList == null) {
            reportTagList = new ArrayList();
        }

        HttpSession httpSession = request.getSession(false);

        // Credentials are looked up by name in this session map, both by the validator and when
        // choosing the service below.
        Map credentialMap = (Map) httpSession
                .getAttribute(CREDENTIALS_MAP);

        // Adds localized error texts to messagesList and, when the name is new on the page,
        // appends the clone to reportTagList.
        this.validateReport(reportTagList, messagesList, request, response,
                cloneReportTag, credentialMap);

        try {

            JspWriter jspWriter = pageContext.getOut();

            // Any validation message replaces the whole report output with an HTML error block; no
            // XML, attributes or framework scripts are written in that case.
            if (!messagesList.isEmpty()) { // the error message will be displayed
                jspWriter.println(reportingTagUtil
                        .generateHtmlForValidationErrors(messagesList,
                                "ReportTag"));
            } else {

                // Attribute map handed to generateXMLForReport. The element id is built from the
                // name, so a tag named sales gets the id reportTag_sales.
                Map map = new HashMap();
                map.put(ID,
                        "reportTag_" + cloneReportTag.name);
                map.put(NAME,
                        cloneReportTag.name);
                map.put(REPORT_DEFINITION_URI,
                        cloneReportTag.inputURI);
                map.put(REPOSITORY_CREDENTIAL_NAME,
                        cloneReportTag.repositoryCredentialName);
                map.put(OUTPUT_TYPE, cloneReportTag.outputType);
                map.put(LOCATION, cloneReportTag.location);
                map.put(ACTIVATE, cloneReportTag.activate);
                map.put(SHOW_TITLE, cloneReportTag.showTitle);
                map.put(TITLE, cloneReportTag.title);
                map.put(SHOW_TOOL_BAR, cloneReportTag.showToolBar);
                map.put(SHOW_NAVIGATION_BAR, cloneReportTag.showNavigationBar);

                Document reportDocument = reportingTagUtil
                        .generateXMLForReport(map);
                NodeList reportNodeList = reportDocument
                        .getElementsByTagName("report");
                // Everything below attaches to the first report element of the generated document.
                Element reportNode = (Element) reportNodeList.item(0);

                // Set the width and height of the report
                if (cloneReportTag.width > 0 && cloneReportTag.height > 0) {
                    reportNode.setAttribute(WIDTH,
                            Integer.toString(cloneReportTag.width));
                    reportNode
                            .setAttribute(HEIGHT,
                                    Integer.toString(cloneReportTag.height));
                }

                // The credential named by the tag, together with the input URI, selects the
                // service that supplies the script method name and the framework part.
                Credential repositoryCredential = (Credential) credentialMap
                        .get(cloneReportTag.repositoryCredentialName);

                ServiceBase service = ReportingTagUtil.getInstance()
                        .getService(request, response, repositoryCredential,
                                cloneReportTag.inputURI);

                ServiceTagHelper validateHelper = service.getServiceTagHelper();

                // The attribute is added only when the service helper returns a method name; with
                // null the element has no JSExecuteMethod attribute.
                String JSExecuteMethod = validateHelper.getJSExecuteMethod();
                if (JSExecuteMethod != null) {
                    reportNode.setAttribute(
                            "JSExecuteMethod",
                            JSExecuteMethod);
                }

                // Add property attributes
                if (cloneReportTag.propertiesMap != null
                        && cloneReportTag.propertiesMap.size() > 0) {
                    Iterator<Map.Entry<String, String>> itr = cloneReportTag.propertiesMap
                            .entrySet()
                            .iterator();

                    while (itr.hasNext()) {
                        Map.Entry<String, String> entry = itr.next();
                        reportNode.setAttribute(entry.getKey(), entry
                                .getValue());
                    }
                }

                // Appends the child elements for prompts, output locations, source link reports,
                // actions and properties, in that order.
                this.generateReportChildXMLTags(reportDocument, cloneReportTag);

                // build up a transformer and output to the JSP Writer
                DOMSource source = new DOMSource(reportDocument);
                // The stylesheet copies every element with its attributes and inserts a single
                // space into any element with no child nodes, so each element is serialized with
                // an open and a close tag rather than in empty-element form.
                StreamSource xsltSource = new StreamSource(
                        new ByteArrayInputStream(XSLT.getBytes("UTF-8")));
                StreamResult result = new StreamResult(jspWriter);
                Transformer transformer = ReportingTagUtil
                        .getTransformerFactory().newTransformer(xsltSource);

                // Output is XML without a declaration, UTF-8 and indented, written straight into
                // the page through the JspWriter.
                transformer.setOutputProperty(OutputKeys.METHOD, "xml");
                transformer
                        .setOutputProperty(OutputKeys.OMIT_XML_DECLARATION,
                                "yes");
                transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");

                transformer.transform(source, result);
                
                // The page attribute acts as a once-per-page flag. The first report that renders
                // successfully writes the framework after its own markup, and later report tags on
                // the same page skip it. The flag is set before writing, so a failure while
                // writing is not retried by the next tag.
                if (pageContext.getAttribute(FRAMEWORK_DONE) == null) {

                    pageContext.setAttribute(FRAMEWORK_DONE, true);

                    writeTagFramework(request, jspWriter, service);
                }

            }

        } catch (IOException ioe) {
            // Exceptions are logged and not rethrown. The page keeps rendering, and any output
            // already written for this tag stays in the page.
            c_erLogger.logError("IO exception occurred " + ioe.getMessage(),
                    ioe);
            c_erLogger.logDebug("Exit from method name:doEndTag");
        } catch (TransformerException te) {
            c_erLogger.logError(
                    "TransformerException occurred while Transforming the Document",
                    te);
        } catch (ERException e) {
            c_erLogger.logError(
                    "ERException occurred while Transforming the Document", e);
        } catch (Exception e) {
            c_erLogger.logError(
                    "Exception occurred while Transforming the Document", e);
        }

        // The list is stored back even when validation failed or rendering threw, so later tags on
        // the page still see the clone added by validateReport.
        pageContext.setAttribute(REPORT_TAGS, reportTagList);

        // release the lists .
        this.releaseChildTagsLists();
        // The rest of the page is always evaluated, whatever happened above.
        return EVAL_PAGE;
    }

    /**
     * Write the HTML, JavaScript and CSS elements that are required by the Reporting Tag Framework.
     *
     * @param request
     * @param jspWriter
     * @param service
     * @throws IOException
     */
    private void writeTagFramework(HttpServletRequest request, JspWriter jspWriter, ServiceBase service)
        throws IOException {

        // Every URL is prefixed with the context path. The order written is: the stylesheet served
        // through REPORTING_TAGLIB with the CSS2 action, the two static scripts, the init script
        // served with TAGLIB_INIT_ACTION, then whatever the chosen service adds.
        String applicationContext = request.getContextPath();

        jspWriter.println();
        jspWriter.println("<!-- styles and JavaScript -->");

        // CSS
        jspWriter.println("<link rel=\"StyleSheet\" href=\"" + applicationContext +
                "/" + REPORTING_TAGLIB + "?" + "actionName" + "=" + CSS2 +
                "&file=reportTagLib.css\" type=\"text/css\" media=\"all\"/>");

        // Include JavaScript functions
        jspWriter.println("<script language=\"javascript\" src=\"" + applicationContext + "/js/reportTagLib.js\"></script>");
        jspWriter.println("<script language=\"javascript\" src=\"" + applicationContext + "/js/reportTagLibPublicAPI.js\"></script>");

        // Other global initialization
        jspWriter.println("<script language=\"javascript\" src=\"" + applicationContext +
                "/" + REPORTING_TAGLIB + "?" + "actionName" + "=" + TAGLIB_INIT_ACTION + "\"></script>");

        // Add any extra code/data needed by the specific report types
        service.writeTagFrameworkPart(request, jspWriter);
    }

    /**
     * Clears the child tag lists.
     */

    private void releaseChildTagsLists() {

        // Lists are cleared instead of replaced. A following use of this instance without a body,
        // where doInitBody is not called, therefore starts with empty child lists.
        this.sourceLinkPrompts.clear();
        this.sourceLinkReports.clear();
        this.outputLocations.clear();
        this.actions.clear();
    }

    /**
     * Called when the container releases the tag. Only six string properties are set to null;
     * showTitle, title, showToolBar, showNavigationBar, width and height keep their values. The
     * child lists are emptied, and propertiesMap is set to null.
     */
    public void release() {
        super.release();

        // -----------------------------------------------------------------
        // set tag properties null
        this.name = null;
        this.inputURI = null;
        this.repositoryCredentialName = null;
        this.outputType = null;
        this.location = null;
        this.activate = null;

        // -----------------------------------------------------------
        // clear child tags
        this.sourceLinkPrompts.clear();
        this.sourceLinkReports.clear();
        this.outputLocations.clear();
        this.actions.clear();

        // ------------------------------------------------------------
        // set all other inside Objects to null

        this.propertiesMap = null;
    }

    /**
     * @param reportDocument
     * @param cloneReportTag
     */
    private void generateReportChildXMLTags(Document reportDocument,
            RepositoryItemTag cloneReportTag) {
        // Reads the child lists from the clone. The property elements at the end come from this
        // instance's propertiesMap, which at this point holds the same entries as the clone's
        // copy.
        NodeList reportNodeList;
        Node reportNode;

        NodeList sourceLinkReportNodeList;
        Node sourceLinkReportNode;

        reportNodeList = reportDocument.getElementsByTagName("report");
        reportNode = reportNodeList.item(0);

        ReportingTagUtil reportingTagUtil = ReportingTagUtil.getInstance();

        // add the SourceLinkPrompt tags
        Iterator<SourceLinkPromptTag> sourceLinkPromptsItr = cloneReportTag.sourceLinkPrompts
                .iterator();

        while (sourceLinkPromptsItr.hasNext()) {
            SourceLinkPromptTag sourceLinkPromptTag = sourceLinkPromptsItr
                    .next();
            sourceLinkPromptTag.generateChildXML(reportDocument, reportNode);
        }

        // add the OutputLocation tags
        Iterator<OutputLocationTag> outputLocationsItr = cloneReportTag
                .getOutputLocations().iterator();

        while (outputLocationsItr.hasNext()) {
            OutputLocationTag outputLocationTag = outputLocationsItr
                    .next();

            // An output location without an id gets this tag's input URI. The change is made on
            // the clone's copy of the child, not on the instance held by this tag.
            if (outputLocationTag.getOutputId() == null) {
                outputLocationTag.setOutputId(this.getInputURI());
            }

            outputLocationTag.generateChildXML(reportDocument, reportNode);
        }

        // add the SourceLinkReport tags
        Iterator<SourceLinkRepositoryItemTag> sourceLinkReportItr = cloneReportTag.sourceLinkReports
                .iterator();

        while (sourceLinkReportItr.hasNext()) {
            SourceLinkRepositoryItemTag sourceLinkReportTag = sourceLinkReportItr
                    .next();

            // Each source link report is built in its own document from its info map. Its first
            // sourceLinkReport element is imported deeply into reportDocument, because nodes
            // cannot be appended across documents without import.
            Document sourceLinkReportDocument = reportingTagUtil
                    .generateXMLForSourceLinkReport(sourceLinkReportTag.sourceLinkRepositoryItemInfoMap);
            sourceLinkReportNodeList = sourceLinkReportDocument
                    .getElementsByTagName("sourceLinkReport");

            sourceLinkReportNode = reportDocument.importNode(
                    sourceLinkReportNodeList.item(0), true);

            // Variables are built and imported the same way and appended under their source link
            // report before that report is appended to the report element.
            Iterator sourceLinkVariablesItr = sourceLinkReportTag.sourceLinkVariables
                    .iterator();
            while (sourceLinkVariablesItr.hasNext()) {
                SourceLinkVariableTag sourceLinkVariableTag = (SourceLinkVariableTag) sourceLinkVariablesItr
                        .next();

                Document sourceLinkVariableDocument = reportingTagUtil
                        .generateXMLForSourceLinkVariable(sourceLinkVariableTag.sourceLinkVariableInfoMap);

                NodeList sourceLinkVariableNodeList = sourceLinkVariableDocument
                        .getElementsByTagName("sourceLinkVariable");
                Node sourceLinkVariableNode = reportDocument.importNode(
                        sourceLinkVariableNodeList.item(0), true);

                sourceLinkReportNode.appendChild(sourceLinkVariableNode);
            }

            reportNode.appendChild(sourceLinkReportNode);

        }

        // Action handlers append their own XML after all source link reports, in the order they
        // were added.
        Iterator actionItr = cloneReportTag.actions.iterator();
        while (actionItr.hasNext()) {
            ActionHandlerTag action = (ActionHandlerTag) actionItr.next();
            action.generateChildXML(reportDocument, reportNode);
        }

        // Add any properties as nodes
        if (propertiesMap != null) {

            // One property element per entry, with name and value attributes. The iteration order
            // is the HashMap's order, not the order of the body text.
            for (Object name : propertiesMap.keySet()) {
                String value = (String) propertiesMap.get(name);

                Element propertyNode = reportDocument.createElement("property");

                propertyNode.setAttribute("name", (String) name);
                propertyNode.setAttribute("value", value);

                reportNode.appendChild(propertyNode);
            }
        }
    }

    /**
     * Equality covers only name, inputURI, repositoryCredentialName, outputType, location and
     * activate; titles, bar flags, size and child tags are ignored. isInstance accepts any object
     * whose class is this class or a subclass. validateReport relies on this through
     * reportTagList.contains.
     */
    public boolean equals(Object obj) {

        if (obj == null) {
            return false;
        }

        if (!this.getClass().isInstance(obj)) {
            return false;
        }

        RepositoryItemTag temp = (RepositoryItemTag) obj;

        return (this.name.equals(temp.getName())
                && this.inputURI.equals(temp.getInputURI())
                && this.repositoryCredentialName.equals(temp
                        .getRepositoryCredentialName())
                && this.outputType.equals(temp.getOutputType())
                && this.location.equals(temp.getLocation()) && this.activate
                .equals(temp.getActivate()));

    }

    /**
     * Copies of the three child lists are built from this instance first. super.clone then makes a
     * field-for-field copy whose list, action and property fields are replaced, so the copy shares
     * no collection with this instance. If cloning fails, the error is logged and null is
     * returned.
     */
    public Object clone() {
        RepositoryItemTag reportTag = null;

        List cloneSourceLinkPrompts;
        List cloneSourceLinkReports;
        List<OutputLocationTag> cloneOutputLocations;

        try {

            cloneSourceLinkPrompts = new ArrayList();
            cloneSourceLinkPromptsList(cloneSourceLinkPrompts);

            cloneSourceLinkReports = new ArrayList();
            cloneSourceLinkReportsList(cloneSourceLinkReports);

            cloneOutputLocations = new ArrayList<OutputLocationTag>();
            cloneOutputLocationList(cloneOutputLocations);

            reportTag = (RepositoryItemTag) super.clone();

            reportTag.sourceLinkPrompts = cloneSourceLinkPrompts;
            reportTag.sourceLinkReports = cloneSourceLinkReports;
            reportTag.outputLocations = cloneOutputLocations;

            reportTag.actions = cloneActionHandlers();
            reportTag.propertiesMap = clonePropertiesMap();
        } catch (CloneNotSupportedException e) {
            c_erLogger.logError(null, e);
        }

        return reportTag;
    }

    // --------------------------------------------------------------
    // private method
    private void cloneSourceLinkPromptsList(List cloneSourceLinkPrompts) {

        // A null list produces an empty copy rather than a null field on the clone.
        if (this.sourceLinkPrompts != null) {
            Iterator itr = this.sourceLinkPrompts.iterator();
            while (itr.hasNext()) {
                SourceLinkPromptTag sourceLinkPromptTag = (SourceLinkPromptTag) itr
                        .next();
                cloneSourceLinkPrompts.add(sourceLinkPromptTag.clone());
            }
        }
    }

    private void cloneSourceLinkReportsList(List cloneSourceLinkReports) {

        // Each source link report is copied with its own clone method; the order of the source
        // list is kept.
        if (this.sourceLinkReports != null) {
            Iterator itr = this.sourceLinkReports.iterator();
            while (itr.hasNext()) {
                SourceLinkRepositoryItemTag sourceLinkReportTag = (SourceLinkRepositoryItemTag) itr
                        .next();
                cloneSourceLinkReports.add(sourceLinkReportTag.clone());
            }
        }
    }

    private void cloneOutputLocationList(
            List<OutputLocationTag> cloneOutputLocations) {

        // Copies each output location, so generateReportChildXMLTags can set a default output id
        // on the copy without touching the originals.
        if (this.outputLocations != null) {
            Iterator<OutputLocationTag> itr = this.outputLocations.iterator();

            while (itr.hasNext()) {
                OutputLocationTag outputLocation = itr.next();
                cloneOutputLocations.add((OutputLocationTag) outputLocation
                        .clone());
            }
        }
    }

    /**
     * Unlike the other child lists, a null actions list yields null on the clone.
     */
    private ArrayList<ActionHandlerTag> cloneActionHandlers() {
        if (actions == null) {
            return null;
        }

        ArrayList<ActionHandlerTag> copy = new ArrayList<ActionHandlerTag>(
                actions.size());
        for (int i = 0; i < actions.size(); i++) {
            copy.add((ActionHandlerTag) actions.get(i).clone());
        }
        return copy;
    }

    /**
     * Always returns a map, empty when there are no properties, so the clone's propertiesMap is
     * never null. Only the map is new; keys and values are the same objects.
     */
    private HashMap clonePropertiesMap() {
        HashMap copy = new HashMap();
        if (propertiesMap == null) {
            return copy;
        }

        Iterator keysItr = propertiesMap.keySet().iterator();

        while (keysItr.hasNext()) {
            Object key = keysItr.next();
            Object value = propertiesMap.get(key);

            copy.put(key, value);
        }

        return copy;
    }

    /**
     * Adds the message name + localized duplicate text when another tag on the page already has
     * this name. Otherwise the clone is registered so later tags can detect this name.
     * TagValidator runs in every case, even after a duplicate message, with the clone and the
     * updated list.
     */
    private void validateReport(List reportTagList, List messagesList,
            HttpServletRequest request, HttpServletResponse response,
            RepositoryItemTag cloneReportTag, Map credentialMap) {


        // check the report name duplicate
        if (this.isReportNameDuplicate(reportTagList)) {

            messagesList.add(name
                    + " "
                    + ResourceManager.getInstance().getProperty(
                            "ReportTaglib.Report.Validation.Duplicate.Report",
                            ReportingTagUtil.getInstance()
                                    .getErrorFileCompleteBundleName(),
                            request.getLocale(), new Object[0]));
        } else {
            // add the report tags to remember which report items have already been run
            if (!reportTagList.contains(this)) {
                reportTagList.add(cloneReportTag);
            } else {
                // For recognising report name uniqueness we are using this
                // function
                // here.
                // It should never be the case that we get all report
                // parameters duplicate.
                // Reports with same name are already eliminated above

                messagesList.add(name
                        + " "
                        + ResourceManager.getInstance().getProperty(
                                "ReportTaglib.Report.Validation.Duplicate.Report",
                                ReportingTagUtil.getInstance()
                                        .getErrorFileCompleteBundleName(),
                                request.getLocale(), new Object[0]));
            }
        }

        TagValidator.getInstance().validateReport(messagesList, credentialMap,
                cloneReportTag, reportTagList, request, response);
    }

    /**
     * Linear scan by name only, stopping at the first match. An empty list gives false. For
     * example, a second tag named sales on a page where one was already rendered gets the
     * duplicate message.
     */
    private boolean isReportNameDuplicate(List reportTagList) {
        boolean isPresent = false;

        Iterator itr = reportTagList.iterator();

        while (itr.hasNext()) {
            RepositoryItemTag reportTag = (RepositoryItemTag) itr.next();

            if (reportTag.getName().equals(this.name)) {
                isPresent = true;
                break;

            }
        }
        return isPresent;
    }

    /**
     * @return Returns the showTitle.
     */
    public String getShowTitle() {
        return showTitle;
    }

    /**
     * @param showTitle The showTitle to set.
     */
    public void setShowTitle(String showTitle) {
        this.showTitle = showTitle;
    }

    /**
     * @return Returns the title.
     */
    public String getTitle() {
        return title;
    }

    /**
     * @param title The title to set.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * @return Returns the showToolBar.
     */
    public String getShowToolBar() {
        return showToolBar;
    }

    /**
     * @param showToolBar The showToolBar to set.
     */
    public void setShowToolBar(String showToolBar) {
        this.showToolBar = showToolBar;
    }

    /**
     * @return Returns the showNavigationBar.
     */
    public String getShowNavigationBar() {
        return showNavigationBar;
    }

    /**
     * @param showNavigationBar The showNavigationBar to set.
     */
    public void setShowNavigationBar(String showNavigationBar) {
        this.showNavigationBar = showNavigationBar;
    }

    /**
     * Gets the width of the report.
     *
     * @return Width of the report.
     */
    public int getWidth() {
        return width;
    }

    /**
     * Sets the width of the report.
     *
     * @param width Width of the report.
     */
    public void setWidth(int width) {
        // Values of zero or below mean no size is written, because doEndTag emits width and height
        // only when both are positive.
        this.width = width;
    }

    /**
     * Gets the height of the report.
     *
     * @return Height of the report.
     */
    public int getHeight() {
        return height;
    }

    /**
     * Sets the height of the report.
     *
     * @param height Height of the report.
     */
    public void setHeight(int height) {
        // Same rule as width: height must be positive, and width too, for either attribute to
        // appear.
        this.height = height;
    }

}
