/*
 * Installs the component's source folder into a temporary components directory named by a system
 * property, compares one copied file byte for byte, checks another is present, then uninstalls and
 * checks the folder is gone. The property is put back after each test so other tests see the value
 * they started with.
 */
package com.qualara.report.taglib.internal.install;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.qualara.setup.component.SetupContext;
import com.qualara.util.diraccess.InputStreamManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** ReportTaglibInstaller installs the component files into the component directory and uninstalls them. */
public class ReportTaglibInstallerTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Read when the test instance is built, before the test changes it, so restore can set it back
	 * or clear it if it was unset.
	 */
	private final String componentsDir = System.getProperty("qualara.components.dir");

	@After
	public void restore() {
		if (componentsDir == null)
			System.clearProperty("qualara.components.dir");
		else
			System.setProperty("qualara.components.dir", componentsDir);
	}

	@Test
	public void installThenUninstall() throws Exception {
		File source = new File("src/main/component/paswTagLib");
		// Points the installer at the temporary folder so nothing is written to the real
		// components directory.
		System.setProperty("qualara.components.dir", temp.getRoot().getPath());
		ReportTaglibInstaller installer = new ReportTaglibInstaller();
		installer.setSetupContext(new SetupContext());

		// install answers true on success and places the files in a paswTagLib folder under the
		// components directory.
		assertTrue(installer.install(new InputStreamManager(source), "taglib"));
		File installed = new File(temp.getRoot(), "paswTagLib");
		File css = new File(installed, "css/reportTagLib.css");
		assertArrayEquals(Files.readAllBytes(new File(source, "css/reportTagLib.css").toPath()), Files.readAllBytes(css.toPath()));
		assertTrue(new File(installed, "styles/ReportingPrompts.xsl").isFile());

		// uninstall answers true and removes the whole installed folder.
		assertTrue(installer.uninstall("taglib"));
		assertFalse(installed.exists());
	}
}
