package com.qualara.report.taglib.bean;

import java.io.Serializable;

/**
 * The report whose rows ReportingService.populateRowsAndColumns fills; each ReportColumn
 * belongs to one.
 */
public class ReportBean implements Serializable {

}
