/*
 * Drives the reporting servlet's actions with mock GET requests under the /app context, where the
 * servlet context reads its resources from a temporary folder. Each test picks an action by
 * actionName and checks the response: the start script, files from the component directory, stored
 * files with their MIME type, JSP source and forwarding, a service named by class, and an unknown
 * action. Several checks confirm that paths outside the allowed folders get 400 or 404 instead of
 * content.
 */
package com.qualara.report.taglib.servlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.qualara.report.taglib.actions.RenderReportAction;
import com.qualara.report.taglib.service.pebview.PebViewService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

/** The servlet's actions that need no platform data, driven as the container does. */
public class ReportingTaglibServletTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private MockServletContext context;
	private ReportingTaglibServlet servlet;

	/** A service that InvokeService can name: it answers with its own marker. */
	public static class EchoService extends PebViewService {
		public void processRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
			response.getWriter().print("echo " + request.getParameter("text"));
		}
	}

	@Before
	public void setUp() throws Exception {
		// The file: base path with a file-system loader lets the context read real files from the
		// temporary folder, which viewJSP and runJSP rely on.
		context = new MockServletContext("file:" + tmp.getRoot().getAbsolutePath(), new FileSystemResourceLoader());
		context.setContextPath("/app");
		servlet = new ReportingTaglibServlet();
		servlet.init(new MockServletConfig(context));
	}

	/**
	 * Params come as name, value pairs; each call gets its own request and response.
	 */
	private MockHttpServletResponse run(String... params) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest(context, "GET", "/app/reportingTaglib");
		request.setContextPath("/app");
		for (int i = 0; i < params.length; i += 2)
			request.addParameter(params[i], params[i + 1]);
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.service(request, response);
		return response;
	}

	@Test
	public void taglibInitWritesTheStartScript() throws Exception {
		MockHttpServletResponse response = run("actionName", "TaglibInit");
		String script = response.getContentAsString();
		assertTrue(response.getContentType().startsWith("text/javascript"));
		assertTrue(script.contains("var g_Translatables = new Array();"));
		assertTrue(script.contains("g_Translatables['loading']='Loading...';"));
		assertTrue(script.contains("function initializeTaglib()"));
		// The script carries the request's context path, here /app.
		assertTrue(script.contains("setTagLibApplicationContext( '/app');"));
	}

	@Test
	public void componentFilesAreServedFromTheComponentDirectory() throws Exception {
		File dir = new File(tmp.getRoot(), "components/paswTagLib");
		new File(dir, "css").mkdirs();
		new File(dir, "images").mkdirs();
		Files.write(new File(dir, "css/a.css").toPath(), "p {}".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "images/b.gif").toPath(), new byte[] { 'G', 'I', 'F' });
		// setProperty returns the earlier value for the finally block; the property names the
		// folder above paswTagLib.
		String old = System.setProperty("qualara.components.dir", dir.getParent());
		try {
			MockHttpServletResponse css = run("actionName", "css2", "file", "a.css");
			assertEquals("text/css", css.getContentType());
			assertEquals("p {}", css.getContentAsString());
			MockHttpServletResponse image = run("actionName", "image2", "file", "b.gif");
			assertEquals("image/gif", image.getContentType());
			assertArrayEquals(new byte[] { 'G', 'I', 'F' }, image.getContentAsByteArray());
			// A missing file in the right folder gives 500, while a path that climbs into the
			// other folder gives 404.
			assertEquals(500, run("actionName", "css2", "file", "missing.css").getStatus());
			// each serves its own folder only
			assertEquals(404, run("actionName", "css2", "file", "../images/b.gif").getStatus());
			assertEquals(404, run("actionName", "image2", "file", "../css/a.css").getStatus());
		} finally {
			System.setProperty("qualara.components.dir", old);
		}
	}

	@Test
	public void fileViewerServesAStoredFileWithItsMimeAndRefusesBadRequests() throws Exception {
		// a file as RenderReport stores it for a div
		File file = new File(RenderReportAction.storeFile(new ByteArrayInputStream("a,b\n".getBytes(StandardCharsets.UTF_8)),
				"FILE" + System.nanoTime() + ".csv", "filecache", new MockHttpSession()));
		MockHttpServletResponse response = run("actionName", "file-viewer", "path", file.getPath(), "mime", "text/csv");
		assertEquals("text/csv", response.getContentType());
		assertEquals("a,b\n", response.getContentAsString());

		// a file that RenderReport did not store
		File other = tmp.newFile("out.csv");
		Files.write(other.toPath(), "c,d\n".getBytes(StandardCharsets.UTF_8));
		// Only files stored this way are served; a readable file elsewhere gets 400.
		assertEquals(400, run("actionName", "file-viewer", "path", other.getPath(), "mime", "text/csv").getStatus());

		// An empty path, a missing mime parameter, and a path to no file each give 400.
		assertEquals(400, run("actionName", "file-viewer", "path", "", "mime", "text/csv").getStatus());
		assertEquals(400, run("actionName", "file-viewer", "path", file.getPath()).getStatus());
		assertEquals(400, run("actionName", "file-viewer", "path", file.getPath() + ".gone", "mime", "text/csv").getStatus());
	}

	@Test
	public void viewJspShowsTheEscapedSourceOrSaysItIsMissing() throws Exception {
		Files.write(tmp.newFile("page.jsp").toPath(), "<b>x</b>".getBytes(StandardCharsets.UTF_8));
		// The source is shown inside a pre block with each < written as &lt;, as the expected text
		// shows.
		assertTrue(run("actionName", "viewJSP", "name", "/page.jsp").getContentAsString().contains("&lt;b>x&lt;/b></pre>"));
		assertTrue(run("actionName", "viewJSP", "name", "/none.jsp").getContentAsString()
				.contains("Unable to locate resource '/none.jsp'."));

		// WEB-INF stays hidden
		new File(tmp.getRoot(), "WEB-INF").mkdir();
		// The file exists, yet the servlet answers as if it did not.
		Files.write(new File(tmp.getRoot(), "WEB-INF/web.xml").toPath(), "<web-app/>".getBytes(StandardCharsets.UTF_8));
		assertTrue(run("actionName", "viewJSP", "name", "/WEB-INF/web.xml").getContentAsString()
				.contains("Unable to locate resource '/WEB-INF/web.xml'."));
	}

	@Test
	public void runJspForwardsToThePageButNotIntoWebInf() throws Exception {
		// runJSP forwards and writes nothing itself, so the result shows in the forwarded URL.
		assertEquals("/page.jsp", run("actionName", "runJSP", "name", "/page.jsp").getForwardedUrl());
		MockHttpServletResponse hidden = run("actionName", "runJSP", "name", "/WEB-INF/page.jsp");
		assertEquals(404, hidden.getStatus());
		// Nothing is forwarded for a WEB-INF path; the answer is 404.
		assertNull(hidden.getForwardedUrl());
	}

	@Test
	public void invokeServiceCallsTheNamedServiceOrFails() throws Exception {
		assertEquals("echo hi", run("actionName", "InvokeService", "ServiceClass", EchoService.class.getName(), "text", "hi")
				.getContentAsString());
		try {
			// An unknown class name surfaces as a ServletException from the servlet.
			run("actionName", "InvokeService", "ServiceClass", "no.such.Service");
			fail("an unknown service class must fail");
		} catch (ServletException expected) {
		}
	}

	@Test
	public void anUnknownActionIsIgnored() throws Exception {
		MockHttpServletResponse response = run("actionName", "NoSuchAction");
		// An unknown action gives an empty 200 response.
		assertEquals(200, response.getStatus());
		assertEquals("", response.getContentAsString());
	}
}
