package com.qualara.report.taglib.bean;

import java.io.Serializable;

/**
 * One cell of a ReportRow: its report, its zero-based column index and its text.
 */
public class ReportColumn implements Serializable {

	ReportBean reportBean = null;
	int index;
	String value = null;

	public ReportColumn(ReportBean reportBean, int index) {
		this.reportBean = reportBean;
		this.index = index;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

}
