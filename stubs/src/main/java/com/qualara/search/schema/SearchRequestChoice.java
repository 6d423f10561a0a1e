/*
 * Stand-in for the platform's search schema type SearchRequestChoice: the kind of search request
 * (here: an initial search).
 */
package com.qualara.search.schema;

public class SearchRequestChoice {

	private InitialSearch initialSearch;

	public InitialSearch getInitialSearch() {
		return initialSearch;
	}

	public void setInitialSearch(InitialSearch initialSearch) {
		this.initialSearch = initialSearch;
	}
}
