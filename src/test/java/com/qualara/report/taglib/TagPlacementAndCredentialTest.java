/*
 * Checks where the credential tag stores its credential and how each child tag reacts when used
 * without its enclosing tag. Credential tags run on one shared MockPageContext, including their
 * body phases, sometimes on a reused instance. The resulting Credential must appear in both the
 * page and the session Credentials maps and must write nothing. The placement test gives each
 * child tag its own empty page and calls only doEndTag, expecting EVAL_PAGE and an error table
 * naming the tag.
 */
package com.qualara.report.taglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.qualara.report.taglib.bean.Credential;

import java.util.Collections;
import java.util.Map;

import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

import org.junit.Test;
import org.springframework.mock.web.MockBodyContent;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;

/** The credential tag and the error each child tag writes outside its parent. */
public class TagPlacementAndCredentialTest {

	private final MockPageContext page = new MockPageContext();

	/**
	 * Returns the whole response text, not only the newest part, so assertions see everything
	 * written on the page so far.
	 */
	private String output() throws Exception {
		page.getOut().flush();
		return ((MockHttpServletResponse) page.getResponse()).getContentAsString();
	}

	private void credential(String name, String body) throws Exception {
		credential(new CredentialTag(), name, body);
	}

	/** The tag as the container runs it; a null body is a tag written without one. */
	private void credential(CredentialTag tag, String name, String body) throws Exception {
		tag.setPageContext(page);
		tag.setName(name);
		tag.setUsername("admin");
		tag.setPassword("admin");
		tag.setProvider("Native");
		tag.doStartTag();
		// The body is the properties block that becomes the credential's property map; a null body
		// skips the body phases completely.
		if (body != null) {
			tag.setBodyContent(new MockBodyContent(body, (MockHttpServletResponse) page.getResponse()));
			tag.doInitBody();
			tag.doAfterBody();
		}
		tag.doEndTag();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void credentialIsStoredInPageAndSessionAndARepeatedNameIsAnError() throws Exception {
		credential("repoCred", "<properties><property name=\"lib\" value=\"L1\"/></properties>");
		Map<String, Credential> pageMap = (Map<String, Credential>) page.getAttribute("Credentials");
		Credential credential = pageMap.get("repoCred");
		assertEquals("admin", credential.getUsername());
		assertEquals("admin", credential.getPassword());
		assertEquals("Native", credential.getProvider());
		assertEquals(Collections.singletonMap("lib", "L1"), credential.getPropertiesMap());
		// assertSame: the session map holds the same Credential object as the page map, not an
		// equal copy.
		assertSame(credential, ((Map<String, Credential>) page.getSession().getAttribute("Credentials")).get("repoCred"));
		// A valid credential writes nothing to the page.
		assertEquals("", output());

		// A second credential with the same name on the same page writes the error; its body is
		// empty.
		credential("repoCred", "");
		assertTrue(output().contains("repoCred is already used as the name of another credential on this page."));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aReusedTagWithoutBodyGetsNoPropertiesOfItsLastUse() throws Exception {
		CredentialTag pooled = new CredentialTag();
		credential(pooled, "first", "<properties><property name=\"lib\" value=\"L1\"/></properties>");
		// The second use has no body, so its property map must be null rather than the first use's
		// map.
		credential(pooled, "second", null);
		Map<String, Credential> session = (Map<String, Credential>) page.getSession().getAttribute("Credentials");
		assertEquals(Collections.singletonMap("lib", "L1"), session.get("first").getPropertiesMap());
		assertNull(session.get("second").getPropertiesMap());
	}

	@Test
	public void childTagsOutsideTheirParentWriteTheWrongLocationError() throws Exception {
		// Each row gives a tag, the placement message it must write, and the name shown between [[
		// and ]]; for SourceLinkRepositoryItemTag that bracketed name is SourceLinkReportTag.
		Object[][] cases = {
				{ new OutputLocationTag(), "must be nested inside RepositoryItemTag.", "OutputLocationTag" },
				{ new ActionHandlerTag(), "must be nested inside RepositoryItemTag.", "ActionHandlerTag" },
				{ new ActionParameterTag(), "must be nested inside ActionHandlerTag.", "ActionParameterTag" },
				{ new SourceLinkPromptTag(), "must be nested inside RepositoryItemTag.", "SourceLinkPromptTag" },
				{ new SourceLinkRepositoryItemTag(), "must be nested inside RepositoryItemTag.", "SourceLinkReportTag" },
				{ new SourceLinkVariableTag(), "must be placed inside a sourceLinkRepositoryItem tag.", "SourceLinkVariableTag" } };
		for (Object[] c : cases) {
			MockPageContext alone = new MockPageContext();
			TagSupport tag = (TagSupport) c[0];
			tag.setPageContext(alone);
			// With no parent and no doStartTag, the tag must still let the page continue and write
			// its error at end tag.
			assertEquals(Tag.EVAL_PAGE, tag.doEndTag());
			alone.getOut().flush();
			String html = ((MockHttpServletResponse) alone.getResponse()).getContentAsString();
			assertTrue(tag.getClass().getSimpleName() + ": " + html, html.contains("messages_table") && html.contains((String) c[1])
					&& html.contains("[[ " + c[2] + " ]]"));
		}
	}
}
