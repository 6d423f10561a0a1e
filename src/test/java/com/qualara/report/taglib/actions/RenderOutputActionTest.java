/*
 * Sends RenderOutput requests through one servlet per test, with a session holding the repo
 * credential, and compares the results with the stored files in the data directory. The outputId
 * is an item URI, given by id or by path, with an optional version after #. With divContainer set,
 * the tests expect the stored bytes streamed with their content type. Without it, an HTML item is
 * expected to redirect to the viewer, carrying the credential's login in the query.
 */
package com.qualara.report.taglib.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.qualara.report.taglib.bean.Credential;
import com.qualara.report.taglib.servlet.ReportingTaglibServlet;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;

/** actionName=RenderOutput streams a stored file, or redirects to the repository viewer. */
public class RenderOutputActionTest {

	private ReportingTaglibServlet servlet;
	private MockHttpSession session;

	@Before
	public void setUp() throws Exception {
		servlet = new ReportingTaglibServlet();
		servlet.init(new MockServletConfig());
		session = new MockHttpSession();
		Map<String, Credential> credentials = new HashMap<String, Credential>();
		// The same login appears in the redirect query that typeWithoutServiceRedirectsToViewer
		// expects.
		credentials.put("repo", new Credential("admin", "admin", "Native"));
		session.setAttribute("Credentials", credentials);
	}

	private MockHttpServletResponse renderOutput(String outputId, boolean divContainer) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/reportingTaglib");
		request.setSession(session);
		request.addParameter("actionName", "RenderOutput");
		request.addParameter("repositoryCredentialName", "repo");
		request.addParameter("outputId", outputId);
		// divContainer is added only when true; false means the parameter is absent, not the
		// string "false".
		if (divContainer)
			request.addParameter("divContainer", "true");
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.service(request, response);
		return response;
	}

	private static byte[] stored(String path) throws Exception {
		// Reads the expected bytes from disk under the data directory system property, or
		// stubs/data when it is unset, with the item path inside its repository folder.
		return Files.readAllBytes(new File(System.getProperty("qualara.data.dir", "stubs/data"), "repository" + path).toPath());
	}

	@Test
	public void streamsStoredFileById() throws Exception {
		// the id is the MD5 hex of "/files/logo.png"
		MockHttpServletResponse response = renderOutput("spsscr://x?id=48d8d6cbce11499cbb9af7a499773e1d", true);
		assertEquals("image/png", response.getContentType());
		// Compares ISO-8859-1 strings because that charset maps each byte to one char, so binary
		// PNG data compares byte for byte.
		assertEquals(new String(stored("/files/logo.png"), "ISO-8859-1"), new String(response.getContentAsByteArray(), "ISO-8859-1"));
	}

	@Test
	public void streamsByPathAndVersion() throws Exception {
		String notes = new String(stored("/files/notes.txt"), "UTF-8");
		assertEquals(notes, renderOutput("spsscr:///files/notes.txt", true).getContentAsString());
		// The versioned and labelled forms of the path must return the same content as the bare
		// path.
		assertEquals(notes, renderOutput("spsscr:///files/notes.txt#m.1", true).getContentAsString());
		assertEquals(notes, renderOutput("spsscr:///files/notes.txt#l.LATEST", true).getContentAsString());
		// A version that does not exist must give an empty body and no content type.
		MockHttpServletResponse unknown = renderOutput("spsscr:///files/notes.txt#m.2", true);
		assertEquals(0, unknown.getContentAsByteArray().length);
		assertNull(unknown.getContentType());
	}

	@Test
	public void typeWithoutServiceRedirectsToViewer() throws Exception {
		MockHttpServletResponse response = renderOutput("spsscr:///files/welcome.html#l.LATEST", false);
		// The fragment's version becomes the version parameter, the MIME type is URL-encoded, and
		// fragment=true is always sent.
		assertEquals("/peb/view/files/welcome.html?fragment=true&username=admin&password=admin&provider=Native"
				+ "&mimeType=text%2Fhtml&version=l.LATEST", response.getRedirectedUrl());
		// A redirect must write no body.
		assertEquals(0, response.getContentAsByteArray().length);
	}
}
