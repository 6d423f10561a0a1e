/*
 * Calls populateRowsAndColumns on a report in the repository, with a repository credential and a
 * map of data source credentials by name, and checks the lists it fills in place: column names,
 * column types, and rows of column values. A second call with a report that does not exist must
 * throw ERException.
 */
package com.qualara.report.taglib.service.reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.qualara.er.exception.ERException;
import com.qualara.report.taglib.bean.Credential;
import com.qualara.report.taglib.bean.ReportBean;
import com.qualara.report.taglib.bean.ReportColumn;
import com.qualara.report.taglib.bean.ReportRow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** populateRowsAndColumns: the column names and types and the rows of the renderer's XML output. */
public class ReportingServiceTest {

	@Test
	public void populateRowsAndColumnsFillsColumnsTypesAndRows() throws Exception {
		Credential repository = new Credential("repoCred", "Native", "admin", "admin", null);
		ReportingService service = new ReportingService();
		// The service's token comes from the repository credential and is set before any call.
		service.setSecurityToken(repository.getSecurityToken());
		List<String> names = new ArrayList<String>(), types = new ArrayList<String>();
		List<ReportRow> rows = new ArrayList<ReportRow>();
		service.populateRowsAndColumns(new ReportBean(), names, types, rows, "spsscr:///reports/sales.rptdesign", repository, "sales",
				Collections.singletonMap("salesDB", new Credential("salesDB", "Native", "dbuser", "dbsecret", null)));

		// Names and types come in the report's column order, one type per name.
		assertEquals(Arrays.asList("Region", "Product", "Year", "Sales"), names);
		assertEquals(Arrays.asList("string", "string", "integer", "float"), types);
		assertEquals(12, rows.size());
		List<?> last = rows.get(11).getColumns();
		assertEquals(4, last.size());
		assertEquals("West", ((ReportColumn) last.get(0)).getValue());
		// Cell values are strings, so the last row's Sales reads 91 as text.
		assertEquals("91", ((ReportColumn) last.get(3)).getValue());

		// a report that is not there raises the renderer's error
		try {
			// The lists already hold the first report's data; this call only checks that the
			// missing report throws.
			service.populateRowsAndColumns(new ReportBean(), names, types, rows, "spsscr:///reports/none.rptdesign", repository, "sales",
					Collections.<String, Credential>emptyMap());
			fail("no ERException for a missing report");
		}
		catch (ERException expected) {
		}
	}
}
