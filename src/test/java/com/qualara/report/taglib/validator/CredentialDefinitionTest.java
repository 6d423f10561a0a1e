/*
 * Checks that TagValidator.validateReport completes a credential given only a definition name. Two
 * CredentialTags run their start and end tags on one mock page: repo has a full login, and ds
 * names only the definition dsCred. A RepositoryItemTag points at repo and at a repository file.
 * After validation, the ds entry in the session's Credentials map is expected to hold the
 * definition's user name, password and provider.
 */
package com.qualara.report.taglib.validator;

import static org.junit.Assert.assertEquals;

import com.qualara.report.taglib.CredentialTag;
import com.qualara.report.taglib.RepositoryItemTag;
import com.qualara.report.taglib.bean.Credential;

import java.util.ArrayList;
import java.util.Map;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;

/** A credential tag with credentialDefinitionName gets its login from the repository's definition. */
public class CredentialDefinitionTest {

	@Test
	public void validateReportResolvesCredentialDefinition() throws Exception {
		MockServletContext context = new MockServletContext();
		MockHttpServletRequest request = new MockHttpServletRequest(context);
		MockHttpServletResponse response = new MockHttpServletResponse();
		// The page wraps this request, so session attributes stored through the page are read back
		// below via request.getSession().
		MockPageContext page = new MockPageContext(context, request, response);
		credentialTag(page, "repo", null, "admin", "admin", "Native");
		// Only the definition name is set here; the three login fields start as null and must be
		// filled by validateReport.
		credentialTag(page, "ds", "dsCred", null, null, null);

		RepositoryItemTag report = new RepositoryItemTag();
		// Must match the name given to the first tag, or the validator has no login for the
		// repository.
		report.setRepositoryCredentialName("repo");
		report.setInputURI("spsscr:///files/welcome.html");
		@SuppressWarnings("unchecked")
		Map<String, Credential> credentials = (Map<String, Credential>) request.getSession().getAttribute("Credentials");
		// The assertions read the same map object passed in here. They therefore see only changes
		// that validateReport makes in place.
		TagValidator.getInstance().validateReport(new ArrayList<String>(), credentials, report, new ArrayList<RepositoryItemTag>(), request, response);

		Credential ds = credentials.get("ds");
		assertEquals("dbuser", ds.getUsername());
		assertEquals("dbsecret", ds.getPassword());
		assertEquals("Native", ds.getProvider());
	}

	/**
	 * Calls doStartTag and then doEndTag, the order a JSP container uses; the page context is set
	 * first so both calls can reach the page.
	 */
	private static void credentialTag(MockPageContext page, String name, String definition, String username, String password, String provider) throws Exception {
		CredentialTag tag = new CredentialTag();
		tag.setPageContext(page);
		tag.setName(name);
		tag.setCredentialDefinitionName(definition);
		tag.setUsername(username);
		tag.setPassword(password);
		tag.setProvider(provider);
		tag.doStartTag();
		tag.doEndTag();
	}
}
