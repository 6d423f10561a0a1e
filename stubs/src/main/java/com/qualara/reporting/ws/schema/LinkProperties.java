/*
 * Stand-in for the reporting platform's schema type LinkProperties: what a rendered output calls when a row, bar or area is used: event, JavaScript function, linked columns, prefix, scope.
 * A plain bean holding what the callers set and read.
 */
package com.qualara.reporting.ws.schema;

public class LinkProperties {
	private String event;
	private String function;
	private String[] linkedColumnNames;
	private String prefix;
	private String scope;

	public String getEvent() {
		return event;
	}

	public void setEvent(String event) {
		this.event = event;
	}

	public String getFunction() {
		return function;
	}

	public void setFunction(String function) {
		this.function = function;
	}

	public String[] getLinkedColumnNames() {
		return linkedColumnNames;
	}

	public void setLinkedColumnNames(String[] linkedColumnNames) {
		this.linkedColumnNames = linkedColumnNames;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}
}
