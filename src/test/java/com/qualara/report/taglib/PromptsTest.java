/*
 * Runs the prompt actions and the prompt tag against the cities report from start to finish.
 * Static helpers build GET requests for /reportingTaglib and add a credential map to a mock
 * session. Each request runs through a newly initialised servlet, and the helper returns the
 * response text. Action tests check the prompt HTML or the <lists> XML. Tag tests share one
 * MockPageContext: they first define a credential and a repositoryItem tag on it, then run prompt
 * tags and read only what was added since the last read. Those tests then replay the tag's request
 * through the servlet to see what its include would produce.
 */
package com.qualara.report.taglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.qualara.er.exception.ERException;
import com.qualara.report.taglib.actions.DisplayPromptAction;
import com.qualara.report.taglib.bean.Credential;
import com.qualara.report.taglib.servlet.ReportingTaglibServlet;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletConfig;

/** DisplayPrompts, RetrieveCascadingPrompts and the repositoryItemPrompt tag over the cities report. */
public class PromptsTest {

	/**
	 * Repository URI of the report every test here prompts for; the assertions show its country
	 * and city prompts forming the cascading group geography.
	 */
	private static final String CITIES = "spsscr:///reports/cities.rptdesign";

	/**
	 * Shared by reportTag and promptTag, so the credential and report defined by one tag are
	 * visible to the next; JUnit 4 builds a new test object for each test method, so each test
	 * starts with an empty page.
	 */
	private MockPageContext page = new MockPageContext();
	/**
	 * Length of response text already returned by output(); it starts at 0, so the first call
	 * returns everything written so far.
	 */
	private int read;

	private static MockHttpServletRequest request(String... params) {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/reportingTaglib");
		// Fixes the request locale so date defaults format predictably; the asOfDate check expects
		// the US month/day/year form.
		request.addPreferredLocale(Locale.US);
		// Steps by two: params[i] is a name and params[i + 1] its value. An odd count throws
		// ArrayIndexOutOfBoundsException at the last name, and a repeated name adds another value.
		for (int i = 0; i < params.length; i += 2)
			request.addParameter(params[i], params[i + 1]);
		return request;
	}

	/**
	 * Session credential map keyed by credential name under "Credentials"; requests that pass
	 * repositoryCredentialName=repoCred find their login here, and the cascading test shows an
	 * empty answer without it.
	 */
	private static MockHttpSession session() {
		Map<String, Credential> credentials = new HashMap<String, Credential>();
		credentials.put("repoCred", new Credential("admin", "admin", "Native"));
		MockHttpSession session = new MockHttpSession();
		session.setAttribute("Credentials", credentials);
		return session;
	}

	private static String serve(MockHttpServletRequest request) throws Exception {
		// A new servlet instance per call, initialised with an empty MockServletConfig, so no
		// servlet instance is shared between requests.
		ReportingTaglibServlet servlet = new ReportingTaglibServlet();
		servlet.init(new MockServletConfig());
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.service(request, response);
		return response.getContentAsString();
	}

	/**
	 * The prompt HTML as the prompt tag's include asks for it: report and login in request
	 * attributes. The XSLT takes no null parameter, so pages give "" for no parameter or prompt id.
	 */
	private static MockHttpServletRequest included(String report, String parameter) {
		MockHttpServletRequest request = request("actionName", "DisplayPrompts");
		request.setAttribute("reportLocation", report);
		request.setAttribute("consumerUIUserName", "admin");
		request.setAttribute("consumerUIPassword", "admin");
		request.setAttribute("consumerUIProvider", "Native");
		// An empty name asks for every prompt of the report; a name limits the HTML to that one
		// prompt, as the end of the first test shows.
		request.setAttribute("reportParameterName", parameter);
		request.setAttribute("reportPromptId", "");
		return request;
	}

	@Test
	public void displayPromptsWritesOneFieldPerVariableWithDefaultsCascadesAndSkips() throws Exception {
		String html = serve(included(CITIES, ""));
		// (attribute order is the serializer's)
		assertTrue(html, html.contains("name=\"country\"") && html.contains("onchange=\"refreshCascadingPrompt(this, 'geography', 'country,city', '')\""));
		// France is the country default, so it alone is marked selected and listed first.
		assertTrue(html, html.contains("><option value=\"France\" selected>France</option><option value=\"Germany\">Germany</option>"));
		// the city list follows the country's default; the last prompt of the group refreshes nothing
		assertTrue(html, html.contains("name=\"city\"") && html.contains("><option value=\"Paris\">Paris</option><option value=\"Lyon\">Lyon</option>"));
		// Berlin belongs only to the Germany list (see the cascading test), so its absence shows
		// the city list was built from the France default; a single onchange shows that only
		// country carries a refresh.
		assertFalse(html, html.contains("Berlin") || html.indexOf("onchange") != html.lastIndexOf("onchange"));
		// the ISO default of a date shown in the request locale
		assertTrue(html, html.contains("name=\"asOfDate\"") && html.contains("value=\"1/31/2024\""));
		// skipIfHasValue with a default: not asked
		assertTrue(html, html.contains("type=\"hidden\"") && html.contains("value=\"people\"") && !html.contains("Thousands"));

		// With "city" as the parameter name, neither the country field nor the date is expected.
		String one = serve(included(CITIES, "city"));
		assertTrue(one, one.contains("name=\"city\"") && !one.contains("name=\"country\"") && !one.contains("asOfDate"));
	}

	@Test
	public void displayPromptsWithACredentialNameAnswersTheValuesOfOneParameter() throws Exception {
		// Without the include attributes, a credential name and reportDefinitionUri make
		// DisplayPrompts answer the values of one parameter as bare <lists> XML: all three
		// countries, none selected.
		MockHttpServletRequest request = request("actionName", "DisplayPrompts", "repositoryCredentialName", "repoCred",
				"reportDefinitionUri", CITIES, "reportParameterName", "country");
		request.setSession(session());
		assertEquals("<lists><list><option value=\"France\">France</option><option value=\"Germany\">Germany</option>"
				+ "<option value=\"Italy\">Italy</option></list></lists>", serve(request).trim());
	}

	@Test
	public void aFailingReportWritesTheErrorTableAndRaisesERException() throws Exception {
		// the sales report's dynamic Region prompt needs the data source login that is not given
		MockHttpServletRequest request = included("spsscr:///reports/sales.rptdesign", "");
		MockHttpServletResponse response = new MockHttpServletResponse();
		try {
			// Calls the action directly so the ERException it throws reaches the test; the error
			// table must already be in the response by then.
			new DisplayPromptAction().doProcess(request, response);
			// Reached only if nothing was thrown; the response text becomes the failure message.
			fail(response.getContentAsString());
		}
		catch (ERException expected) {
			assertTrue(response.getContentAsString(), response.getContentAsString().contains("messages_table"));
		}
	}

	@Test
	public void retrieveCascadingPromptsAnswersTheNextListOnlyInASession() throws Exception {
		// selectedPrompt names the prompt that changed, defaultValuesStr its new value and
		// listOfIdsStr the group in order, so the answer is the list of the next prompt: country
		// set to Germany gives the city list Berlin, Hamburg.
		String[] params = { "actionName", "RetrieveCascadingPrompts", "repositoryCredentialName", "repoCred", "reportDefinitionUri", CITIES,
				"selectedPrompt", "country", "defaultValuesStr", "Germany", "listOfIdsStr", "country,city", "cascadingGroupName", "geography" };
		MockHttpServletRequest request = request(params);
		request.setSession(session());
		assertEquals("<lists><list id=\"city\"><option value=\"Berlin\">Berlin</option><option value=\"Hamburg\">Hamburg</option></list></lists>",
				serve(request).trim());
		// The same parameters with no session must give an empty body, because the credential map
		// is found only in the session.
		assertEquals("", serve(request(params)));
	}

	/** What the page got since the last call. */
	private String output() throws Exception {
		// Flushes the JspWriter so buffered tag output reaches the mock response before it is
		// read.
		page.getOut().flush();
		String all = ((MockHttpServletResponse) page.getResponse()).getContentAsString();
		// Example: if earlier tags wrote 120 characters, read is 120, so this returns only what
		// came after them and then moves read to the new length.
		String added = all.substring(read);
		read = all.length();
		return added;
	}

	/**
	 * Puts the repoCred credential and a repositoryItem tag under the given report name on the
	 * shared page, then discards their output so promptTag returns only the prompt tag's own
	 * markup.
	 */
	private void reportTag(String name) throws Exception {
		CredentialTag credential = new CredentialTag();
		credential.setPageContext(page);
		credential.setName("repoCred");
		credential.setUsername("admin");
		credential.setPassword("admin");
		credential.setProvider("Native");
		credential.doStartTag();
		credential.doEndTag();
		RepositoryItemTag tag = new RepositoryItemTag();
		tag.setPageContext(page);
		tag.setName(name);
		tag.setInputURI(CITIES);
		tag.setRepositoryCredentialName("repoCred");
		tag.setLocation("div_" + name);
		tag.doStartTag();
		tag.doEndTag();
		output();
	}

	/**
	 * Runs one prompt tag on the shared page; a null promptId is passed to the tag as it stands.
	 */
	private String promptTag(String item, String parameter, String promptId) throws Exception {
		RepositoryItemPromptTag tag = new RepositoryItemPromptTag();
		tag.setPageContext(page);
		tag.setRepositoryItemName(item);
		tag.setParameterName(parameter);
		tag.setPromptId(promptId);
		tag.doStartTag();
		tag.doEndTag();
		return output();
	}

	@Test
	public void thePromptTagWritesItsIslandAndFormAndIncludesThePrompts() throws Exception {
		reportTag("cities");
		// With an empty parameter name and no id, the tag writes a prompt island that names the
		// report, wraps it in a form named after the report, and includes DisplayPrompts.
		String html = promptTag("cities", "", null);
		assertTrue(html, html.contains("<prompt ") && html.contains("reportName=\"cities\"")
				&& html.contains("<form id='repositoryPromptsForm_cities'>") && html.contains("</form>"));
		MockHttpServletResponse response = (MockHttpServletResponse) page.getResponse();
		// the mock page only records what it includes; the included action sees the tag's request
		assertEquals("/reportingTaglib?actionName=DisplayPrompts", response.getIncludedUrl());
		// Reuses the request that the tag filled with attributes; a GET method and actionName as a
		// real parameter let the servlet dispatch it as the include would.
		MockHttpServletRequest request = (MockHttpServletRequest) page.getRequest();
		request.setMethod("GET");
		request.addParameter("actionName", "DisplayPrompts");
		String prompts = serve(request);
		assertTrue(prompts, prompts.contains("name=\"country\"") && prompts.contains("name=\"asOfDate\""));

		// A parameter and id p2 give the island the id reportPromptTag_p2 and no form.
		String withId = promptTag("cities", "city", "p2");
		assertTrue(withId, withId.contains("id=\"reportPromptTag_p2\"") && !withId.contains("<form"));
		// Replaying with reportParameterName set to city must give only the city field.
		request.setAttribute("reportParameterName", "city");
		prompts = serve(request);
		assertTrue(prompts, prompts.contains("name=\"city\"") && !prompts.contains("name=\"country\""));
	}

	@Test
	public void thePromptTagRefusesAnUnknownItemARepeatedIdAParameterTheReportLacksAndNoParameter() throws Exception {
		reportTag("cities");
		// Each row is report name, parameter, prompt id, then the expected message or null for
		// success. The rows run in order on one page: the first row registers id b, which is why
		// the second row's b is refused.
		String[][] cases = { { "cities", "country", "b", null }, { "cities", "city", "b", "b is already used as the id of another prompt on this page." },
				{ "cities", "nope", "c", "nope is not a parameter of the report." },
				{ "cities", null, "d", "The prompt tag names no report parameter." },
				{ "nothere", "", "e", "nothere is not the name of a report defined on this page." } };
		for (String[] c : cases) {
			String html = promptTag(c[0], c[1], c[2]);
			// Success means no error table; a refusal must show the table with its message and no
			// prompt island.
			if (c[3] == null)
				assertFalse(html, html.contains("messages_table"));
			else
				assertTrue(c[3] + " in " + html, html.contains("messages_table") && html.contains(c[3]) && !html.contains("<prompt"));
		}
	}
}
