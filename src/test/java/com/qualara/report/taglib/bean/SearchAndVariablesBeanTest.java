/*
 * Drives the search bean and the variable-metadata bean the way a page would, over one mock
 * request whose session holds a map of credentials by name. Each bean finds its credential by name
 * in that session, so credential() must run before a bean is used. The tests check the records
 * found, the caching of results in the session, and the wording of the JSP exceptions when the
 * lookup fails.
 */
package com.qualara.report.taglib.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.qualara.pev.schema.QualifierMetaType;
import com.qualara.pev.schema.VariableMetaType;

import java.util.Collections;

import javax.servlet.jsp.JspException;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/** SearchBean and PevMetaDataBean as a page uses them, over the stand-in repository's data files. */
public class SearchAndVariablesBeanTest {

	private final MockHttpServletRequest request = new MockHttpServletRequest();

	/**
	 * Puts a one-entry credential map named repoCred in the session; the user name stays admin, so
	 * only the password decides whether the repository accepts the lookup.
	 */
	private void credential(String password) {
		request.getSession().setAttribute("Credentials",
				Collections.singletonMap("repoCred", new Credential("admin", password, "Native")));
	}

	/**
	 * Each call makes a new bean on the shared request, so two beans in one test see the same
	 * session; the query is the bean's own default search string.
	 */
	private SearchBean searchBean() {
		SearchBean bean = new SearchBean();
		bean.setRequest(request);
		bean.setCredentialName("repoCred");
		bean.setSearchQuery(bean.getDefaultSpdSavSearchString());
		return bean;
	}

	/**
	 * Builds a metadata bean on the shared request for the given data set URI, using the same
	 * repoCred credential as the search bean.
	 */
	private PevMetaDataBean variablesBean(String uri) {
		PevMetaDataBean bean = new PevMetaDataBean();
		bean.setRequest(request);
		bean.setCredentialName("repoCred");
		bean.setDataseturi(uri);
		return bean;
	}

	@Test
	public void theDefaultQueryFindsTheDataFilesOnly() throws Exception {
		credential("admin");
		SearchBean bean = searchBean();
		SearchResultRecord[] records = bean.getRecords();
		// The default query matches exactly two data files, and the records come back in the order
		// checked below, budget before customers.
		assertEquals(2, records.length);
		String[][] expected = { { "budget.sav", "/data/finance", "spsscr:///data/finance/budget.sav" },
				{ "customers.sav", "/data/survey", "spsscr:///data/survey/customers.sav" } };
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i][0], records[i].getTitle());
			assertEquals(expected[i][1], records[i].getParentFolder());
			assertEquals(expected[i][2], records[i].getUri());
			assertEquals("application/x-vnd.spss-statistics-data", records[i].getMimeType());
			assertEquals("#m.1", records[i].getVersionMarker());
			assertEquals("LATEST", records[i].getVersionLabel());
		}
		// the page result is kept in the session per query
		assertEquals(2, bean.getDataSets().getRowCount());
		// A second bean with the same query returns the identical object, which shows the result
		// is taken from the session and not searched again.
		assertSame(bean.getDataSets(), searchBean().getDataSets());
	}

	@Test
	public void aFailingSearchGivesTheLookupFailedMessage() {
		credential("wrong");
		SearchBean bean = searchBean();
		// Both getters run the search, so each is tried in turn: call 0 covers getRecords and call
		// 1 getDataSets, and each message must name the query and carry the repository's cause.
		for (int call = 0; call < 2; call++) {
			try {
				if (call == 0)
					bean.getRecords();
				else
					bean.getDataSets();
				fail("the search should fail");
			} catch (JspException e) {
				assertTrue(e.getMessage(), e.getMessage().startsWith("The search " + bean.getDefaultSpdSavSearchString() + " failed: "));
				assertTrue(e.getMessage(), e.getMessage().contains("not authenticated"));
			}
		}
	}

	@Test
	public void theVariablesOfADataSetAreReadOnceASession() throws Exception {
		credential("admin");
		QualifierMetaType[] qualifiers = variablesBean("spsscr:///data/survey/customers.sav").getVariablesMetaData();
		// The data set yields a single qualifier that holds all of its variables.
		assertEquals(1, qualifiers.length);
		StringBuilder variables = new StringBuilder();
		for (VariableMetaType v : qualifiers[0].getVariableMetaData())
			variables.append(v.getName()).append(' ').append(v.getDataType()).append(' ').append(v.getMeasurementLevel()).append(';');
		assertEquals("id INTEGER SCALE;name STRING NOMINAL;region STRING NOMINAL;age INTEGER SCALE;"
				+ "satisfaction INTEGER ORDINAL;member BOOLEAN NOMINAL;joined DATE SCALE;", variables.toString());
		// A new bean for the same URI returns the very same array, so the metadata is kept in the
		// session for that URI.
		assertSame(qualifiers, variablesBean("spsscr:///data/survey/customers.sav").getVariablesMetaData());
	}

	@Test
	public void anUnknownDataSetGivesTheLookupFailedMessage() {
		credential("admin");
		try {
			// A URI with no data set behind it must fail with a message that names the URI.
			variablesBean("spsscr:///data/missing.sav").getVariablesMetaData();
			fail("an unknown data set should fail");
		} catch (JspException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("The variables of data set spsscr:///data/missing.sav could not be read: "));
		}
	}
}
