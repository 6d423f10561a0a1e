/*
 * Runs the SSO filter, set up once with a Negotiate session authenticator and UTF-8 parameter
 * encoding, against mock requests whose Authorization header carries a user name in Base64 as the
 * token. The tests cover the outcomes: a 401 challenge without a token, a request marked with the
 * platform-auth attribute for a user the authenticator does not know, and a token stored in the
 * session for a known user. The last test hands that session to a useSSO credential tag and then
 * to the reporting servlet, showing that the stored token is what reads the repository.
 */
package com.qualara.report.taglib.filter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.qualara.er.sso.authenticator.SessionAuthenticator;
import com.qualara.report.taglib.CredentialTag;
import com.qualara.report.taglib.servlet.ReportingTaglibServlet;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

/** The SSO filter with the adapter that web.xml names, and a useSSO credential after it. */
public class AuthFilterTest {

	/**
	 * Static because init configures it once for the whole class; the request, response and chain
	 * are new for each test.
	 */
	private static final AuthFilter filter = new AuthFilter();
	private final MockServletContext context = new MockServletContext();
	private final MockHttpServletRequest request = new MockHttpServletRequest(context, "GET", "/sso/index.jsp");
	private final MockHttpServletResponse response = new MockHttpServletResponse();
	private final MockFilterChain chain = new MockFilterChain();

	@BeforeClass
	public static void init() throws Exception {
		MockFilterConfig config = new MockFilterConfig();
		config.addInitParameter("SSO_ADAPTER_CLASS", "com.qualara.er.sso.authenticator.NegotiateSessionAuthenticator");
		config.addInitParameter("PARAMETER_ENCODING", "UTF-8");
		filter.init(config);
	}

	private void negotiateAs(String user) throws Exception {
		// The token is just the user name in UTF-8, Base64-encoded after the Negotiate scheme
		// word; for example sso.user is sent as c3NvLnVzZXI=.
		request.addHeader("Authorization", "Negotiate " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
		filter.doFilter(request, response, chain);
	}

	@Test
	public void withoutATokenTheFilterAnswers401AndStops() throws Exception {
		filter.doFilter(request, response, chain);
		assertEquals(401, response.getStatus());
		assertEquals("Negotiate", response.getHeader("WWW-Authenticate"));
		// A null request on the chain means the filter never called it.
		assertNull(chain.getRequest());
	}

	@Test
	public void anUnknownUserIsMarkedAndTheChainGoesOn() throws Exception {
		negotiateAs("nobody");
		// The attribute holds the string true, and the chain is still called.
		assertEquals("true", request.getAttribute("platform-auth"));
		assertNotNull(chain.getRequest());
	}

	@Test
	public void aFailureDownTheChainIsPassedOnAndTheChainRunsOnce() throws Exception {
		request.addHeader("Authorization", "Negotiate " + Base64.getEncoder().encodeToString("sso.user".getBytes(StandardCharsets.UTF_8)));
		// A one-element array lets the lambda count its runs, since a lambda may only capture
		// effectively final locals.
		int[] runs = { 0 };
		try {
			filter.doFilter(request, response, (req, resp) -> {
				runs[0]++;
				throw new ServletException("page failed");
			});
			fail("the page's failure is lost");
		}
		catch (ServletException expected) {
		}
		// The chain ran exactly once, so the filter passes the failure on without calling it
		// again, and a known user's request is not marked.
		assertEquals(1, runs[0]);
		assertNull(request.getAttribute("platform-auth"));
	}

	@Test
	@SuppressWarnings({ "unchecked", "rawtypes" }) // the token is a byte[] in a map declared String to String
	public void aCompletedSsoOnARequestWithoutSessionStoresTheTokenInANewOne() throws Exception {
		// The authenticator is a static field, so the test swaps in a lambda that reports a
		// completed SSO with a token, and the finally block restores the original for the other
		// tests.
		SessionAuthenticator adapter = AuthFilter.sessionAuthenticator;
		AuthFilter.sessionAuthenticator = (req, resp) -> {
			Map<String, Object> state = new HashMap<String, Object>();
			state.put(AuthFilter.SSO_AUTH_STATE, AuthFilter.SSO_COMPLETE);
			state.put(AuthFilter.BYTE_ARRAY_SSO_TOKEN, "sso.user".getBytes(StandardCharsets.UTF_8));
			// The raw cast lets a map holding a byte array pass where a String-to-String map is
			// declared.
			return (Map) state;
		};
		try {
			filter.doFilter(request, response, chain);
		}
		finally {
			AuthFilter.sessionAuthenticator = adapter;
		}
		// getSession(false) returns null unless a session exists, so this also checks that the
		// filter created one for the token.
		assertArrayEquals("sso.user".getBytes(StandardCharsets.UTF_8), (byte[]) request.getSession(false).getAttribute("SSO_TOKEN"));
		assertNull(request.getAttribute("platform-auth"));
	}

	@Test
	public void aKnownUsersTokenIsStoredAndAUseSSOCredentialReadsTheRepositoryWithIt() throws Exception {
		negotiateAs("sso.user");
		// A known user's token is stored in the session as the bytes that were sent, and the
		// request goes on unmarked.
		assertArrayEquals("sso.user".getBytes(StandardCharsets.UTF_8), (byte[]) request.getSession(false).getAttribute("SSO_TOKEN"));
		assertNull(request.getAttribute("platform-auth"));
		assertNotNull(chain.getRequest());

		// With useSSO set, the tag builds a credential named ssoCred from the session's token; the
		// servlet below finds it by that name.
		CredentialTag tag = new CredentialTag();
		tag.setPageContext(new MockPageContext(context, request, response));
		tag.setName("ssoCred");
		tag.setUseSSO("true");
		tag.doStartTag();
		tag.doEndTag();

		ReportingTaglibServlet servlet = new ReportingTaglibServlet();
		servlet.init(new MockServletConfig(context));
		MockHttpServletRequest output = new MockHttpServletRequest(context, "GET", "/reportingTaglib");
		// Shares the filter's session, so the servlet sees both the stored token and the
		// credential the tag made.
		output.setSession(request.getSession(false));
		output.addParameter("actionName", "RenderOutput");
		output.addParameter("repositoryCredentialName", "ssoCred");
		output.addParameter("outputId", "spsscr:///files/notes.txt");
		output.addParameter("divContainer", "true");
		MockHttpServletResponse file = new MockHttpServletResponse();
		servlet.service(output, file);
		// The file's text comes back as it is stored.
		assertEquals("A plain text note stored in the repository.\n", file.getContentAsString());

		// a token of a user that the repository does not know reads nothing
		request.getSession(false).setAttribute("SSO_TOKEN", "nobody".getBytes(StandardCharsets.UTF_8));
		// The session now holds a token for nobody, and a second credential built from it must not
		// read the note.
		tag.setName("badCred");
		tag.setUseSSO("true");
		tag.doStartTag();
		tag.doEndTag();
		output.setParameter("repositoryCredentialName", "badCred");
		file = new MockHttpServletResponse();
		servlet.service(output, file);
		assertFalse(file.getContentAsString().contains("plain text note"));
	}
}
