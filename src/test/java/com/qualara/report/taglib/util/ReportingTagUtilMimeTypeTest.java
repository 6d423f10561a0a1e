/*
 * Checks that ReportingTagUtil.getMimeType gives the expected content type for repository paths,
 * repository ids, plain file URIs and scoring URIs. It also checks that a missing resource or a
 * bad password raises an ERException whose message matches a given key. Every call goes through
 * mimeType, which uses the shared instance from getInstance with a new mock request each time.
 */
package com.qualara.report.taglib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.qualara.er.exception.ERException;
import com.qualara.report.taglib.bean.Credential;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;

/** ReportingTagUtil.getMimeType over the repository stand-in, the content types map and scoring URIs. */
public class ReportingTagUtilMimeTypeTest {

	/**
	 * JUnit gives each test a new directory and deletes it afterwards, so the spaced file never
	 * outlives the test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The credential for the lookups expected to succeed; the authorization case differs from it
	 * only in the password.
	 */
	private static final Credential ADMIN = new Credential("admin", "admin", "Native");

	private static String mimeType(Credential credential, String uri) throws ERException {
		return ReportingTagUtil.getInstance().getMimeType(credential, uri, new MockHttpServletRequest());
	}

	@Test
	public void mimeTypeBySchemes() throws Exception {
		assertEquals("text/csv", mimeType(ADMIN, "spsscr:///files/sales.csv"));
		// the id is the MD5 hex of "/files/logo.png"
		assertEquals("image/png", mimeType(ADMIN, "spsscr://x?id=48d8d6cbce11499cbb9af7a499773e1d"));
		// Without the property, this relative path resolves against the JVM's working directory.
		String dataDir = System.getProperty("qualara.data.dir", "stubs/data");
		// File.toURI gives an absolute file: URI.
		assertEquals("text/html", mimeType(ADMIN, new File(dataDir, "repository/files/welcome.html").toURI().toString()));
		assertEquals("application/x-vnd.pasw-model-configuration", mimeType(ADMIN, "scoring://models/churn"));

		// a file path with a space, written as it stands
		File spaced = tmp.newFile("two words.html");
		// Unlike File.toURI, which would encode the space as %20, this gives the raw path with a
		// literal space.
		assertEquals("text/html", mimeType(ADMIN, "file:" + spaced.getAbsolutePath()));
	}

	@Test
	public void repositoryFailuresRaiseTheirKeys() {
		assertKey("ER.Ws.ResourceNotFound.Exception.Error", ADMIN, "spsscr:///files/missing.csv");
		assertKey("ER.Ws.ResourceAuthorization.Exception.Error", new Credential("admin", "wrong", "Native"), "spsscr:///files/sales.csv");
	}

	private static void assertKey(String key, Credential credential, String uri) {
		try {
			mimeType(credential, uri);
			// fail throws an AssertionError, which the ERException catch does not take, so a call
			// that returns normally fails the test.
			fail("no ERException for " + uri);
		}
		catch (ERException e) {
			// A new ERException built from the key resolves that key's text the same way.
			// Comparing the two messages therefore holds whether or not the bundle defines the
			// key.
			assertEquals(new ERException(key, null).getMessage(), e.getMessage());
		}
	}
}
