/*
 * Stand-in for the reporting platform's schema type VariableGroup: a plain group of report variables.
 * A plain bean holding what the callers set and read.
 */
package com.qualara.reporting.ws.schema;

public class VariableGroup extends VariableGroupType {
}
