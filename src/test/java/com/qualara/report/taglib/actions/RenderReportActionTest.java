/*
 * Renders reports through the servlet the way a page's iframe or div would request them, under
 * context path /app, with a session holding both the repository and the sales database
 * credentials. render() adds the fixed action, credential and report name, then any name-value
 * pairs. Its response stream fails once closed, so a write after close shows up as an IOException.
 * Tests follow the output's second requests (RetrieveHtmlcPart for inline images, file-viewer
 * paths read from disk for PDF, PNG and Excel) and cover the external viewer redirect, outputs a
 * div refuses, handler markup, and a missing session or credentials.
 */
package com.qualara.report.taglib.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.qualara.report.taglib.bean.Credential;
import com.qualara.report.taglib.servlet.ReportingTaglibServlet;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.DelegatingServletOutputStream;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

/** RenderReport and RetrieveHtmlcPart through the servlet, for each kind of target and output. */
public class RenderReportActionTest {

	private static final String SALES = "spsscr:///reports/sales.rptdesign";
	private static final String CHART = "spsscr:///reports/salesChart.viz";

	/**
	 * One context shared by the servlet, the session and the requests, so every generated link
	 * starts with /app.
	 */
	private final MockServletContext context = new MockServletContext();
	private final ReportingTaglibServlet servlet = new ReportingTaglibServlet();
	private MockHttpSession session;

	@Before
	public void setUp() throws Exception {
		context.setContextPath("/app");
		servlet.init(new MockServletConfig(context));
		session = new MockHttpSession(context);
		Map<String, Credential> credentials = new HashMap<String, Credential>();
		credentials.put("repoCred", new Credential("repoCred", "Native", "admin", "admin", null));
		// The sales report's data source login; without it the sales renders in the last test
		// fail.
		credentials.put("salesDB", new Credential("salesDB", "Native", "dbuser", "dbsecret", null));
		session.setAttribute("Credentials", credentials);
	}

	/** RenderReport with these parameters (name, value pairs; a name may repeat). */
	private MockHttpServletResponse render(String... params) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest(context, "GET", "/app/reportingTaglib");
		request.setContextPath("/app");
		request.setServletPath("/reportingTaglib");
		request.setSession(session);
		request.addParameter("actionName", "RenderReport");
		request.addParameter("repositoryCredentialName", "repoCred");
		// Every render uses report name r1, which appears in handler markup as reportName = "r1".
		request.addParameter("reportName", "r1");
		for (int i = 0; i < params.length; i += 2)
			request.addParameter(params[i], params[i + 1]);
		// ContainerResponse makes any write after the servlet closes the stream throw.
		MockHttpServletResponse response = new ContainerResponse();
		servlet.service(request, response);
		return response;
	}

	/** A response whose stream refuses writes once it is closed, as a container's stream does. */
	private static class ContainerResponse extends MockHttpServletResponse {
		/**
		 * A field of the response rather than of each stream, so closing one stream from
		 * getOutputStream blocks writes through every later one.
		 */
		private boolean closed;

		@Override
		public ServletOutputStream getOutputStream() {
			return new DelegatingServletOutputStream(super.getOutputStream()) {
				@Override
				public void write(int b) throws IOException {
					if (closed)
						throw new IOException("Closed");
					super.write(b);
				}

				@Override
				public void close() throws IOException {
					closed = true;
					super.close();
				}
			};
		}
	}

	private static String find(String regex, String text) {
		Matcher m = Pattern.compile(regex).matcher(text);
		// Asserts that the pattern occurs and returns its first group, so each pattern passed in
		// needs one capturing group.
		assertTrue(regex + " in " + text, m.find());
		return m.group(1);
	}

	/** The file that a file-viewer link in the page names. */
	private static byte[] viewedFile(String html) throws Exception {
		// The link's path parameter, up to the next &, is URL-decoded into a local file path that
		// must exist.
		return Files.readAllBytes(new File(URLDecoder.decode(find("file-viewer&path=([^&]+)&", html), "UTF-8")).toPath());
	}

	@Test
	public void anIframeGetsTheFullPageOfTheRowsTheVariableValuesSelect() throws Exception {
		// Year=2023 filters the rows, so no 2024 value may appear.
		MockHttpServletResponse response = render("reportDefinitionUri", CHART, "outputType", "HTML", "divContainer", "false", "Year", "2023");
		String html = response.getContentAsString();
		assertTrue(response.getContentType().startsWith("text/html"));
		// An iframe target gets a full HTML page beginning with <html>.
		assertTrue(html, html.startsWith("<html>") && html.contains("<td columnName=\"Region\">North</td><td columnName=\"Year\">2023</td>"));
		assertFalse(html, html.contains(">2024<"));

		String csv = render("reportDefinitionUri", SALES, "outputType", "CSV", "divContainer", "false", "Region", "East").getContentAsString();
		// CSV output filtered to East must end with its last East row.
		assertTrue(csv, csv.trim().endsWith("East,Gadgets,2024,77"));
	}

	@Test
	public void aDivGetsTheHtmlInlineAndItsImageThroughRetrieveHtmlcPart() throws Exception {
		String html = render("reportDefinitionUri", SALES, "outputType", "HTML", "divContainer", "true", "Region", "North", "Year", "2024")
				.getContentAsString();
		assertFalse(html, html.contains("<html>"));
		assertTrue(html, html.contains("<td columnName=\"Product\">Widgets</td><td columnName=\"Year\">2024</td><td columnName=\"Sales\">135</td>"));
		// North and 2024 select exactly one row; one match splits the text into two pieces, so the
		// count is pieces minus one.
		assertEquals(html, 1, html.split("class=\"reportRow\"").length - 1);

		// Captures the path segment between the servlet path and the query of the image src, which
		// is then replayed as path info.
		String part = find("src=\"http://localhost:80/app/reportingTaglib(/[^?\"]+)\\?actionName=RetrieveHtmlcPart", html);
		MockHttpServletRequest request = new MockHttpServletRequest(context, "GET", "/app/reportingTaglib" + part);
		request.setSession(session);
		request.setPathInfo(part);
		request.addParameter("actionName", "RetrieveHtmlcPart");
		// The uri is taken from the link and decoded, as a container would decode a real query
		// parameter.
		request.addParameter("uri", URLDecoder.decode(find("RetrieveHtmlcPart&uri=([^\"]+)\"", html), "UTF-8"));
		MockHttpServletResponse image = new MockHttpServletResponse();
		servlet.service(request, image);
		assertEquals("image/png", image.getContentType());
		// A PNG file starts with one signature byte followed by the letters PNG, so bytes 1 to 3
		// are checked.
		assertEquals("PNG", new String(image.getContentAsByteArray(), 1, 3, "ISO-8859-1"));

		// a render that is no longer cached
		request.setParameter("uri", SALES);
		image = new MockHttpServletResponse();
		servlet.service(request, image);
		assertEquals(404, image.getStatus());

		// a report whose path has a space gets its image too
		File reports = new File(System.getProperty("qualara.data.dir", "stubs/data"), "repository/reports");
		File spaced = new File(reports, "sales copy.rptdesign");
		// Copies the sales report to a name with a space so the image link's uri must carry the
		// space correctly; the finally block removes the copy even when an assertion fails.
		Files.copy(new File(reports, "sales.rptdesign").toPath(), spaced.toPath());
		try {
			html = render("reportDefinitionUri", "spsscr:///reports/sales copy.rptdesign", "outputType", "HTML", "divContainer", "true")
					.getContentAsString();
			request.setParameter("uri", URLDecoder.decode(find("RetrieveHtmlcPart&uri=([^\"]+)\"", html), "UTF-8"));
			image = new MockHttpServletResponse();
			servlet.service(request, image);
			assertEquals("image/png", image.getContentType());
		}
		finally {
			spaced.delete();
		}
	}

	@Test
	public void aDivGetsPdfAsEmbedPngAsImageWithItsMapAndOtherTypesAsDownloadLink() throws Exception {
		// PDF in a div becomes an EMBED whose file-viewer link names the rendered PDF, filtered to
		// East.
		String pdf = render("reportDefinitionUri", SALES, "outputType", "PDF", "divContainer", "true", "Region", "East").getContentAsString();
		assertTrue(pdf, pdf.startsWith("<EMBED src=\"/app/reportingTaglib?actionName=file-viewer&path=") && pdf.contains("&mime=application/pdf"));
		String text = new String(viewedFile(pdf), "ISO-8859-1");
		// The row text is matched inside the raw PDF bytes, so the spacing and trailing quote are
		// those of the PDF content.
		assertTrue(text, text.startsWith("%PDF-1.4") && text.contains("(East   Gizmos   2023   52) '") && !text.contains("North"));

		// targetLocation chartDiv names the image chartDiv_img and its map chartDiv_map;
		// linkedColumns Region makes each area's click pass its Region value.
		String png = render("reportDefinitionUri", CHART, "outputType", "PNG", "divContainer", "true", "targetLocation", "chartDiv",
				"linkedColumns", "Region", "Year", "2024").getContentAsString();
		assertTrue(png, png.contains("usemap=\"#chartDiv_map\" id=\"chartDiv_img\""));
		assertEquals("PNG", new String(viewedFile(png), 1, 3, "ISO-8859-1"));
		assertTrue(png, png.contains("<map name=\"chartDiv_map\"") && png.contains("title=\"West: 155\"")
				&& png.contains("onclick=\"onVISReportChartMouseClick(event,&#39;chartDiv&#39;,{&#39;Region&#39;:&#39;North&#39;})\"")
				&& png.contains("onmouseover=\"onVISReportChartMouseOver("));

		String excel = render("reportDefinitionUri", SALES, "outputType", "EXCEL", "divContainer", "true").getContentAsString();
		assertTrue(excel, excel.startsWith("<a type=\"application/vnd.ms-excel\"") && excel.contains(".xls&mime=application/vnd.ms-excel") && excel.contains(">Download File</a>"));
		// The Excel file the link names is expected to hold comma-separated lines ending in CRLF.
		assertTrue(new String(viewedFile(excel), "UTF-8").contains("Region,Product,Year,Sales\r\nNorth,Widgets,2023,120\r\n"));
	}

	@Test
	public void reportDocumentsGoToTheExternalViewerFromAnIframeButADivRefusesThemAndMht() throws Exception {
		// An RPTDOCUMENT in an iframe redirects to the viewer frameset with the stored document,
		// and showToolBar false becomes __toolbar=false.
		MockHttpServletResponse viewer = render("reportDefinitionUri", SALES, "outputType", "RPTDOCUMENT", "divContainer", "false", "showToolBar", "false");
		assertTrue(viewer.getRedirectedUrl(), viewer.getRedirectedUrl().matches("/birt-viewer/frameset\\?__document=.+\\.rptdocument&__toolbar=false"));

		// In a div the same output is refused with the error table, and so is MHT.
		String document = render("reportDefinitionUri", SALES, "outputType", "RPTDOCUMENT", "divContainer", "true").getContentAsString();
		assertTrue(document, document.contains("messages_table") && document.contains("A report document output cannot be shown in a div"));

		String mht = render("reportDefinitionUri", SALES, "outputType", "MHT", "divContainer", "true").getContentAsString();
		assertTrue(mht, mht.contains("An MHT output cannot be shown in a div"));
	}

	@Test
	public void actionHandlersAndLinkedColumnsGiveTheDivItsHandlers() throws Exception {
		// Each actionhandler value is event, function, a quoted empty part, then linked columns;
		// the handlers are numbered 0_ and 1_ in the order the parameter values are given.
		String handlers = render("reportDefinitionUri", SALES, "outputType", "PDF", "divContainer", "true", "targetLocation", "d1",
				"actionhandler", "onclick,showRow,'',Region,Sales", "actionhandler", "ondblclick,other,'',Product").getContentAsString();
		assertTrue(handlers, handlers.contains("setTagLibApplicationContext(\"/app\")")
				&& handlers.contains("<div onclick=\"SPSSTableActHdlr(event,'0_','r1','application/vnd.birt-rptdesign')\" ondblclick=\"SPSSTableActHdlr(event,'1_','r1','application/vnd.birt-rptdesign')\" reportName = \"r1\">"));
		// The first handler's columns are kept in a linkedColumns_0_ attribute.
		assertTrue(handlers, handlers.contains("linkedColumns_0_=\"Region,Sales\"") && handlers.contains("<td columnName=\"Region\">South</td>"));

		// linkedColumns without action handlers gives the div the table click and hover handlers;
		// with whitespace removed, the output must end with the table closed inside two divs.
		String linked = render("reportDefinitionUri", SALES, "outputType", "HTML", "divContainer", "true", "targetLocation", "d1",
				"linkedColumns", "Region").getContentAsString();
		assertTrue(linked, linked.contains("<div onclick=\"onClickReportTableHandler(event,'r1','application/vnd.birt-rptdesign')\" onmouseover="));
		assertTrue(linked, linked.replaceAll("\\s", "").endsWith("</table></div></div>"));
	}

	@Test
	public void noSessionOrNoCredentialsGiveTheirMessages() throws Exception {
		// The request below has no session at all, so the servlet finds none and reports that the
		// session expired.
		session = null;
		MockHttpServletRequest request = new MockHttpServletRequest(context, "GET", "/app/reportingTaglib");
		request.addParameter("actionName", "RenderReport");
		MockHttpServletResponse expired = new MockHttpServletResponse();
		servlet.service(request, expired);
		assertTrue(expired.getContentAsString().contains("Your session has expired."));

		// A session without a Credentials map makes the render fail with the general message.
		session = new MockHttpSession(context);
		String failed = render("reportDefinitionUri", SALES, "outputType", "HTML", "divContainer", "true").getContentAsString();
		assertTrue(failed, failed.contains("messages_table") && failed.contains("The report could not be rendered."));
	}
}
