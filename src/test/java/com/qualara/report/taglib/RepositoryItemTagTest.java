/*
 * Runs the repositoryItem tag on a shared MockPageContext the way a JSP container would.
 * Credential tags run first. report() then sets the tag's attributes, runs its start, optional
 * body and end phases, and returns only the markup added since the last read. Child tags (source
 * links, an output location, an action handler) run from a Consumer while the parent's body is
 * open, before doEndTag writes the island. The tests check the written attributes and children,
 * that a reused tag forgets its earlier body, and that each failed rule writes the error table in
 * place of the island.
 */
package com.qualara.report.taglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.servlet.jsp.tagext.Tag;

import org.junit.Test;
import org.springframework.mock.web.MockBodyContent;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;

/** The repositoryItem tag: the report island with its children, and each rule that refuses it. */
public class RepositoryItemTagTest {

	/**
	 * The sales report needs the salesDB data source credential, as the error cases show; the
	 * chart report does not.
	 */
	private static final String SALES = "spsscr:///reports/sales.rptdesign";
	private static final String CHART = "spsscr:///reports/salesChart.viz";

	/**
	 * Replaced for every error case so names defined in earlier cases do not collide; read must be
	 * reset together with it.
	 */
	private MockPageContext page = new MockPageContext();
	private int read;

	/** What the page got since the last call. */
	private String output() throws Exception {
		page.getOut().flush();
		// The response text keeps growing across tags; the substring from read returns only the
		// newest markup.
		String all = ((MockHttpServletResponse) page.getResponse()).getContentAsString();
		String added = all.substring(read);
		read = all.length();
		return added;
	}

	/**
	 * Defines a credential under the given name on the shared page, always with the Native
	 * provider.
	 */
	private void credential(String name, String user, String password) throws Exception {
		CredentialTag tag = new CredentialTag();
		tag.setPageContext(page);
		tag.setName(name);
		tag.setUsername(user);
		tag.setPassword(password);
		tag.setProvider("Native");
		tag.doStartTag();
		tag.doEndTag();
	}

	/**
	 * Runs a child tag that has no body; the parent is set before doStartTag so the child can find
	 * the tag that encloses it.
	 */
	private void run(Tag tag, Tag parent) throws Exception {
		tag.setPageContext(page);
		tag.setParent(parent);
		tag.doStartTag();
		tag.doEndTag();
	}

	/** A repositoryItem tag with a body text and the child tags that children() nests in it. */
	private String report(String name, String uri, String credential, String body, java.util.function.Consumer<RepositoryItemTag> children) throws Exception {
		// Uses a fresh tag on every call; the overload below takes an existing instance so a test
		// can reuse one tag the way a container pools handlers.
		return report(new RepositoryItemTag(), name, uri, credential, body, children);
	}

	/** The tag as the container runs it; a null body is a tag written without one. */
	private String report(RepositoryItemTag tag, String name, String uri, String credential, String body, java.util.function.Consumer<RepositoryItemTag> children) throws Exception {
		tag.setPageContext(page);
		tag.setName(name);
		tag.setInputURI(uri);
		tag.setRepositoryCredentialName(credential);
		// The output type, location div_<name> and activation onload are the same for every report
		// in these tests.
		tag.setOutputType("HTML");
		tag.setLocation("div_" + name);
		tag.setActivate("onload");
		tag.doStartTag();
		// Only a tag with a body gets setBodyContent, doInitBody and doAfterBody; children run
		// between the last two, where a container would evaluate nested tags.
		if (body != null) {
			tag.setBodyContent(new MockBodyContent(body, (MockHttpServletResponse) page.getResponse()));
			tag.doInitBody();
			if (children != null)
				children.accept(tag);
			tag.doAfterBody();
		}
		// doEndTag writes either the island or the error table, and output() returns just that.
		tag.doEndTag();
		return output();
	}

	/**
	 * Builds a source link from the chart report: a sourceLinkRepositoryItem tag with one
	 * sourceLinkVariable child that pairs a chart column with a target report parameter. Checked
	 * exceptions are rethrown unchecked because Consumer.accept cannot throw them.
	 */
	private java.util.function.Consumer<RepositoryItemTag> link(String column, String parameter) {
		return parent -> {
			try {
				SourceLinkRepositoryItemTag source = new SourceLinkRepositoryItemTag();
				source.setPageContext(page);
				source.setParent(parent);
				source.setSourceReportName("chart");
				source.doStartTag();
				SourceLinkVariableTag variable = new SourceLinkVariableTag();
				variable.setColumnName(column);
				variable.setTargetNameParameter(parameter);
				variable.setPageContext(page);
				variable.setParent(source);
				variable.doStartTag();
				// The variable ends before its source tag ends, the nesting order a page would
				// produce.
				variable.doEndTag();
				source.doEndTag();
			}
			catch (Exception e) {
				throw new IllegalStateException(e);
			}
		};
	}

	@Test
	public void theReportIslandCarriesItsAttributesChildrenAndPropertiesAndTheFrameworkOncePerPage() throws Exception {
		// repoCred logs into the repository; salesDB is the data source login that the sales
		// report needs.
		credential("repoCred", "admin", "admin");
		credential("salesDB", "dbuser", "dbsecret");
		// The first report on a page also carries the stylesheet, script and TaglibInit links; the
		// sales report written later must not repeat them.
		String chart = report("chart", CHART, "repoCred", "", null);
		assertTrue(chart, chart.contains("<report") && chart.contains("name=\"chart\"") && chart.contains("reportDefinitionURI=\"" + CHART + "\""));
		assertTrue(chart, chart.contains("/reportingTaglib?actionName=css2&file=reportTagLib.css") && chart.contains("/js/reportTagLibPublicAPI.js")
				&& chart.contains("actionName=TaglibInit"));

		// The body text is the report's properties block, and the children run while that body is
		// open.
		String sales = report("sales", SALES, "repoCred", "<properties><property name=\"showFrame\" value=\"no\"/></properties>", parent -> {
			try {
				link("Region", "Region").accept(parent);
				OutputLocationTag out = new OutputLocationTag();
				out.setLocation("partDiv");
				out.setPartId("p1");
				run(out, parent);
				ActionHandlerTag handler = new ActionHandlerTag();
				handler.setEvent("onclick");
				handler.setFunction("showRow");
				handler.setPageContext(page);
				handler.setParent(parent);
				handler.doStartTag();
				ActionParameterTag parameter = new ActionParameterTag();
				parameter.setName("Region");
				run(parameter, handler);
				handler.doEndTag();
			}
			catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		assertFalse(sales, sales.contains("messages_table"));
		assertTrue(sales, sales.contains("id=\"reportTag_sales\"") && sales.contains("location=\"div_sales\"") && sales.contains("showFrame=\"no\""));
		assertTrue(sales, sales.contains("<sourceLinkReport") && sales.contains("sourceReportName=\"chart\"")
				&& sales.contains("columnName=\"Region\"") && sales.contains("targetNameParameter=\"Region\""));
		assertTrue(sales, sales.contains("<outputLocation") && sales.contains("partDiv"));
		// actionData starts with the event and the function and ends with the parameter name
		// Region; only those two ends are checked.
		assertTrue(sales, sales.contains("actionData=\"onclick,showRow,") && sales.contains("Region\""));
		assertTrue(sales, sales.contains("<property") && sales.contains("name=\"showFrame\""));
		assertFalse("framework links once per page", sales.contains("reportTagLib.css"));

		// A plain .txt item is expected to get viewAllRepositoryItems as its JSExecuteMethod.
		String file = report("notes", "spsscr:///files/notes.txt", "repoCred", "", null);
		assertTrue(file, file.contains("JSExecuteMethod=\"viewAllRepositoryItems\""));
	}

	@Test
	public void aReusedTagWithoutBodyRendersNoPropertiesOfItsLastUse() throws Exception {
		credential("repoCred", "admin", "admin");
		// One instance used twice, as a container may pool tag handlers; the second use has no
		// body, so the properties from the first body must not carry over.
		RepositoryItemTag pooled = new RepositoryItemTag();
		String first = report(pooled, "first", CHART, "repoCred", "<properties><property name=\"showFrame\" value=\"no\"/></properties>", null);
		assertTrue(first, first.contains("showFrame=\"no\""));
		String second = report(pooled, "second", CHART, "repoCred", null, null);
		assertTrue(second, second.contains("name=\"second\"") && !second.contains("showFrame"));
	}

	/** Each case: credentials (name, user, password triples), then the tag's name, uri, credential and link; the message. */
	@Test
	public void eachFailedRuleWritesTheErrorTable() throws Exception {
		// Each row gives the credential name the tag uses, the report URI, the salesDB setup (null
		// for none, wrong for a bad password, link:column:parameter for a chart link) and the
		// expected message.
		Object[][] cases = {
				{ "nope", SALES, null, "nope is not the name of a credential defined on this page." },
				{ "repoCred", "spsscr:///reports/sal^es.rptdesign", null, "is not a valid repository item URI" },
				{ "repoCred", SALES, null, "salesDB is not the name of a credential defined on this page." },
				{ "repoCred", SALES, "wrong", "salesDB has no data source credentials, or the data source did not accept them." },
				{ "repoCred", SALES, "link:Nope:Region", "Nope is not a column of the source report." },
				{ "repoCred", SALES, "link:Region:Nope", "Nope is not a parameter of the report." },
				{ "repoCred", SALES, "link:Sales:Region", "Sales, Region : the linked columns do not have the same data type." } };
		for (Object[] c : cases) {
			// A fresh page for each case, so every case runs alone.
			page = new MockPageContext();
			read = 0;
			credential("repoCred", "admin", "admin");
			String extra = (String) c[2];
			if (extra != null)
				credential("salesDB", "dbuser", extra.equals("wrong") ? "guess" : "dbsecret");
			java.util.function.Consumer<RepositoryItemTag> children = null;
			if (extra != null && extra.startsWith("link:")) {
				// The link cases need the chart report on the page, because the source link names
				// chart as its sourceReportName.
				report("chart", CHART, "repoCred", "", null);
				// Example: link:Nope:Region splits into column Nope and parameter Region.
				children = link(extra.split(":")[1], extra.split(":")[2]);
			}
			String html = report("sales", (String) c[1], (String) c[0], "", children);
			assertTrue(c[3] + " in " + html, html.contains("messages_table") && html.contains((String) c[3]));
			// A refused tag writes no island at all.
			assertFalse(html, html.contains("<report"));
		}

		// a repeated name on one page
		page = new MockPageContext();
		read = 0;
		credential("repoCred", "admin", "admin");
		report("chart", CHART, "repoCred", "", null);
		// The second chart tag on the same page is refused, and the page's ReportTags list keeps
		// only the first.
		String again = report("chart", CHART, "repoCred", "", null);
		assertTrue(again, again.contains("chart is already used as the name of another report on this page."));
		assertEquals(1, ((java.util.List<?>) page.getAttribute("ReportTags")).size());
	}
}
