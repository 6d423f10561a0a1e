package com.qualara.report.taglib.bean;

import java.io.Serializable;
import java.util.List;

public class ReportRow implements Serializable {
	
	// Columns of this row.
	List columns = null;
	
	/**
	 * @return Returns the columns.
	 */
	public List getColumns() {
		return columns;
	}
	/**
	 * @param columns The columns to set.
	 */
	public void setColumns(List columns) {
		this.columns = columns;
	}

}
