/*
 * Stand-in for the platform's search schema type InitialSearchChoice: the criteria of an initial
 * search (here: structured).
 */
package com.qualara.search.schema;

public class InitialSearchChoice {

	private Structured structured;

	public Structured getStructured() {
		return structured;
	}

	public void setStructured(Structured structured) {
		this.structured = structured;
	}
}
