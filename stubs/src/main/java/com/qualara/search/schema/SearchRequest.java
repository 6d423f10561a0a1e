/*
 * Stand-in for the platform's SearchRequest: the fields to return, the sort field, the page size
 * and the search choice holding the criteria.
 */
package com.qualara.search.schema;

import java.util.ArrayList;
import java.util.List;

public class SearchRequest {

	private final List<String> returnFields = new ArrayList<String>();
	private String sortField;
	private int pageSize;
	private SearchRequestChoice searchRequestChoice;

	public void addReturnField(String field) {
		returnFields.add(field);
	}

	public String[] getReturnField() {
		return returnFields.toArray(new String[returnFields.size()]);
	}

	public String getSortField() {
		return sortField;
	}

	public void setSortField(String sortField) {
		this.sortField = sortField;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public SearchRequestChoice getSearchRequestChoice() {
		return searchRequestChoice;
	}

	public void setSearchRequestChoice(SearchRequestChoice searchRequestChoice) {
		this.searchRequestChoice = searchRequestChoice;
	}
}
