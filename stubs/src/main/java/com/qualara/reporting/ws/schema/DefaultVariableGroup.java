/*
 * Stand-in for the reporting platform's schema type DefaultVariableGroup: the default group of report variables.
 * A plain bean holding what the callers set and read.
 */
package com.qualara.reporting.ws.schema;

public class DefaultVariableGroup extends VariableGroupType {
}
