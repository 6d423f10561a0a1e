/*
 * Registers a temporary file with a session timeout indicator kept as a session attribute, then
 * invalidates the session and checks that the file is gone. No call is made on the indicator
 * directly; ending the session alone deletes the file.
 */
package com.qualara.report.taglib.session;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpSession;

public class SessionTimeoutIndicatorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void theSessionsTempFilesAreDeletedWhenItEnds() throws Exception {
		File file = tmp.newFile("report.pdf");
		SessionTimeoutIndicator indicator = new SessionTimeoutIndicator();
		indicator.addTempFile(file.getPath());
		MockHttpSession session = new MockHttpSession();
		session.setAttribute("sessionTimeoutIndicator", indicator);
		assertTrue(file.exists());
		session.invalidate();
		assertFalse(file.exists());
	}
}
