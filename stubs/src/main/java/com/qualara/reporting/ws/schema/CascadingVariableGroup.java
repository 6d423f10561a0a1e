/*
 * Stand-in for the reporting platform's schema type CascadingVariableGroup: a group of report variables whose values cascade: each narrows the values of the next.
 * A plain bean holding what the callers set and read.
 */
package com.qualara.reporting.ws.schema;

public class CascadingVariableGroup extends VariableGroupType {
}
