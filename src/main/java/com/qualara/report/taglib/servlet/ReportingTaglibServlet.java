package com.qualara.report.taglib.servlet;

import com.qualara.er.exception.ERException;
import com.qualara.report.taglib.ReportingTaglibConstants;
import com.qualara.report.taglib.actions.BaseAction;
import com.qualara.report.taglib.actions.CSSAction;
import com.qualara.report.taglib.actions.DisplayPromptAction;
import com.qualara.report.taglib.actions.FileAction;
import com.qualara.report.taglib.actions.ImageAction;
import com.qualara.report.taglib.actions.InitTagLibAction;
import com.qualara.report.taglib.actions.RenderOutputAction;
import com.qualara.report.taglib.actions.RenderReportAction;
import com.qualara.report.taglib.actions.RetrieveCascadingPrompts;
import com.qualara.report.taglib.actions.RetrieveHtmlcPart;
import com.qualara.report.taglib.actions.RunJSPAction;
import com.qualara.report.taglib.actions.ServiceRequestAction;
import com.qualara.report.taglib.actions.ViewJSPAction;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * ReportingTaglibServlet dispatches reporting tag library requests to the
 * action named by the "actionName" request parameter.
 */
public class ReportingTaglibServlet extends HttpServlet implements
		ReportingTaglibConstants {

	// constants
	private static final long serialVersionUID = 0l;

	// the logger
    final static private Logger c_logger = Logger.getLogger( ReportingTaglibServlet.class );

	/**
	 * Initialize the servlet
	 */
	public void init() throws ServletException {
	}

	/**
	 * Processes GET call
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		// GET and POST share one path, so an action sees the same handling whichever method the
		// client used.
		doProcess(request, response);
	}

	/**
	 * Processes POST call
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		doProcess(request, response);
	}

	/**
	 * Determines the type of request and delegates the processing to the
	 * corresponding command worker
	 * 
	 * @param request -
	 *            the request object that encapsulates all the information from
	 *            the client
	 * @param response -
	 *            the response object that is used to send back response to the
	 *            client
	 * @exception javax.servlet.ServletException
	 * @exception java.io.IOException
	 */
	private void doProcess(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
			
		// Set the character encoding of the request to UTF-8 so
		// parameters are decoded as UTF-8.
		request.setCharacterEncoding( "UTF-8" );

		// The encoding above is set before the first getParameter call; once parameters have been
		// read, the servlet API ignores a later change.
		try {

			// obtain the action name
			String strActionName = request.getParameter("actionName");

			// hold a reference to the action worker
			BaseAction aAction = null;

			// pick the action worker by the action name
			if (strActionName != null) {

				// prompts the user for the report parameters
				if (strActionName.equals(DISPLAY_PROMPTS)) {
					// Names are matched case-sensitively with equals, so "displayPrompts" selects
					// nothing. Each request gets a new action instance, so no action object is
					// shared between concurrent requests.
					aAction = new DisplayPromptAction();
				}

				// renders the report
				else if (strActionName.equals(RENDER_REPORT)) {
					aAction = new RenderReportAction();
				}

				// renders the report output
				else if (strActionName.equals(RENDER_OUTPUT)) {
					aAction = new RenderOutputAction();
				}

				// initializes the tag library
				else if (strActionName.equals(TAGLIB_INIT_ACTION)) {
					aAction = new InitTagLibAction();
				}

				// views a jsp
				else if (strActionName.equals(VIEW_JSP)) {
					aAction = new ViewJSPAction();
				}

				// serves css
				else if (strActionName.equals(CSS2)) {
					aAction = new CSSAction();
				}

				// serves images
				else if (strActionName.equals(IMAGE2)) {
					aAction = new ImageAction();
				}

				// serves files
				else if (strActionName.equals(FILE_ACTION)) {
					aAction = new FileAction();
				}

				// retrieves cascading prompts
				else if (strActionName.equals(CASCADE_PROMPTS)) {
					aAction = new RetrieveCascadingPrompts();
				}

				// retrieves an html fragment
				else if (strActionName.equals(HTMLC_PART)) {
					aAction = new RetrieveHtmlcPart();
				}

				// runs a jsp
				else if (strActionName.equals(RUN_JSP)) {
					aAction = new RunJSPAction();
				}
				
				else if (strActionName.equals(INVOKE_SERVICE_ACTION)) {
				    aAction = new ServiceRequestAction();
				}
			}

			// if no action was matched the request is ignored
			if (aAction != null) {
				// The servlet context is passed so actions can reach application-scope resources
				// without holding a servlet reference.
				aAction.process(request, response, this.getServletContext());
			}
		} catch (ERException e) {
		    // Only ERException is handled here: it is logged, and the client gets an error status
		    // unless the response is already committed. Whatever the action already wrote stays
		    // as the response. ServletException, IOException and runtime exceptions reach the
		    // container.
		    c_logger.warn("Unexpected ERException trapped.", e);
		    if (!response.isCommitted())
		        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
}
