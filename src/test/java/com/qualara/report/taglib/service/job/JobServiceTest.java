/*
 * Posts job actions to the reporting servlet through mock requests that share one session holding
 * an admin credential, and checks the responses. Running a job writes its outputs into the
 * repository, so copyData copies the whole data directory to a temporary folder, adds a job whose
 * report does not exist, and points the data-directory property at the copy; restoreData points it
 * back and deletes the copy. The tests cover the artifact URIs answered by RenderReport, a failing
 * step, prompt inputs that show the session's last value, and the script method the item tag names
 * for a job.
 */
package com.qualara.report.taglib.service.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.qualara.report.taglib.RepositoryItemTag;
import com.qualara.report.taglib.bean.Credential;
import com.qualara.report.taglib.servlet.ReportingTaglibServlet;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

/** Jobs: RenderReport runs the job and answers its artifact URIs, DisplayPrompts writes its inputs. */
public class JobServiceTest {

	/**
	 * The job used by most tests; it takes a country parameter and writes a CSV per country.
	 */
	private static final String JOB = "spsscr:///jobs/citiesExport.job";
	private static final String BROKEN = "spsscr:///jobs/broken.job";

	/**
	 * The property's earlier value, or stubs/data when unset, so restoreData can set it back.
	 */
	private static String savedDataDir;
	private static Path data;

	private final MockServletContext context = new MockServletContext();
	private final ReportingTaglibServlet servlet = new ReportingTaglibServlet();
	private final MockHttpSession session = new MockHttpSession(context);

	/** Jobs store their outputs in the repository, so they run on a copy of the data. */
	@BeforeClass
	public static void copyData() throws IOException {
		savedDataDir = System.getProperty("qualara.data.dir", "stubs/data");
		Path source = Paths.get(savedDataDir);
		data = Files.createTempDirectory("jobdata");
		try (Stream<Path> files = Files.walk(source)) {
			// Files.walk lists each directory before its contents, so a target folder always
			// exists before files are copied into it.
			for (Path file : (Iterable<Path>) files::iterator) {
				// Relativizing against the source and resolving the result as a string rebuilds
				// the same tree under the temporary folder.
				Path target = data.resolve(source.relativize(file).toString());
				if (Files.isDirectory(file))
					Files.createDirectories(target);
				else
					Files.copy(file, target);
			}
		}
		// The broken job has one country parameter and a single step naming a report that is not
		// in the repository, which the failing-step test needs.
		Files.write(data.resolve("repository/jobs/broken.job"), ("<job><parameter name=\"country\" default=\"Italy\"/>"
				+ "<step report=\"spsscr:///reports/none.rptdesign\" format=\"CSV\" output=\"/outputs/none.csv\"/></job>")
				.getBytes(StandardCharsets.UTF_8));
		System.setProperty("qualara.data.dir", data.toString());
	}

	@AfterClass
	public static void restoreData() throws IOException {
		System.setProperty("qualara.data.dir", savedDataDir);
		try (Stream<Path> files = Files.walk(data)) {
			// Reverse order visits files before the directories that hold them, since a directory
			// can only be deleted once empty.
			files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
	}

	@Before
	public void setUp() throws Exception {
		// JUnit builds a new instance per test, so the servlet and the session are fresh each time
		// and only calls within one test share state.
		servlet.init(new MockServletConfig(context));
		Map<String, Credential> credentials = new HashMap<String, Credential>();
		credentials.put("repoCred", new Credential("repoCred", "Native", "admin", "admin", null));
		session.setAttribute("Credentials", credentials);
	}

	/**
	 * The extra params come as name, value pairs, so their count must be even; a repeated name
	 * such as artifactURI adds another value.
	 */
	private MockHttpServletResponse call(String action, String job, String... params) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest(context, "POST", "/reportingTaglib");
		request.setServletPath("/reportingTaglib");
		request.setSession(session);
		request.addParameter("actionName", action);
		request.addParameter("repositoryCredentialName", "repoCred");
		request.addParameter("reportName", "job1");
		request.addParameter("reportDefinitionUri", job);
		// the prompt tag names the job in a request attribute when it includes DisplayPrompts
		request.setAttribute("reportLocation", job);
		for (int i = 0; i < params.length; i += 2)
			request.addParameter(params[i], params[i + 1]);
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.service(request, response);
		return response;
	}

	@Test
	public void renderReportRunsTheJobAndAnswersTheArtifactURIsAskedFor() throws Exception {
		// An artifact URI may contain ${country}, which takes the request's value, so
		// cities_${country}.csv becomes cities_Germany.csv. Answers are joined by #,delim,#, and a
		// URI the job did not write is answered with a message in its place.
		MockHttpServletResponse response = call("RenderReport", JOB, "country", "Germany",
				"artifactURI", "spsscr:///outputs/cities_${country}.csv", "artifactURI", "spsscr:///outputs/cities_Spain.csv");
		assertEquals("spsscr:///outputs/cities_Germany.csv#,delim,#"
				+ "The job finished but did not produce the requested output. spsscr:///outputs/cities_Spain.csv",
				response.getContentAsString());
		// The output lands in the copied repository, and its rows are limited to the requested
		// country.
		String csv = new String(Files.readAllBytes(data.resolve("repository/outputs/cities_Germany.csv")), StandardCharsets.UTF_8);
		assertTrue(csv, csv.contains("Berlin") && !csv.contains("Paris"));
	}

	@Test
	public void aFailingStepAnswersErrorWithTheLog() throws Exception {
		String text = call("RenderReport", BROKEN, "artifactURI", "spsscr:///outputs/none.csv").getContentAsString();
		// A failing job answers with error: followed by the step number, the report URI and the
		// log.
		assertTrue(text, text.startsWith("error:The job failed. Step 1: spsscr:///reports/none.rptdesign failed: "));
	}

	@Test
	public void displayPromptsWritesAnInputPerParameterWithTheSessionsLastValue() throws Exception {
		// Before any run in this session the input shows France; after a run with Italy, the
		// prompt shows Italy, so the last value is kept per session.
		assertEquals("<div class=\"jobPrompt\"><label>country <input type=\"text\" name=\"country\" value=\"France\"/></label></div>",
				call("DisplayPrompts", JOB).getContentAsString());
		call("RenderReport", JOB, "country", "Italy", "artifactURI", "spsscr:///outputs/cities_Italy.csv");
		assertTrue(call("DisplayPrompts", JOB).getContentAsString().contains("name=\"country\" value=\"Italy\""));
	}

	@Test
	public void theReportTagOnAJobCarriesExecuteJob() throws Exception {
		// The tag reads the credential map from the page's own session, so the map is copied there
		// first.
		MockPageContext page = new MockPageContext(context);
		page.getSession().setAttribute("Credentials", session.getAttribute("Credentials"));
		RepositoryItemTag tag = new RepositoryItemTag();
		tag.setPageContext(page);
		tag.setName("job1");
		tag.setInputURI(JOB);
		tag.setRepositoryCredentialName("repoCred");
		tag.setLocation("div_job1");
		tag.doStartTag();
		tag.doEndTag();
		// The tag writes through the page's writer, which must be flushed before the mock response
		// holds the HTML.
		page.getOut().flush();
		String html = ((MockHttpServletResponse) page.getResponse()).getContentAsString();
		// For a job URI the tag names executeJob as the script method to run.
		assertTrue(html, html.contains("JSExecuteMethod=\"executeJob\""));
	}
}
