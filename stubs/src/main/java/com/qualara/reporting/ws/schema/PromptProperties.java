/*
 * Stand-in for the reporting platform's schema type PromptProperties: how a report variable is prompted for: its prompt type and
 * limits. Report definitions give only the prompt type, so the limits stay null.
 */
package com.qualara.reporting.ws.schema;

public class PromptProperties {
	private String promptType;
	private Boolean nullCapable;
	private String minValue;
	private String maxValue;
	private Integer minLength;
	private Integer maxLength;
	private Integer precision;
	private Integer scale;

	public String getPromptType() {
		return promptType;
	}

	public void setPromptType(String promptType) {
		this.promptType = promptType;
	}

	public Boolean getNullCapable() {
		return nullCapable;
	}

	public String getMinValue() {
		return minValue;
	}

	public String getMaxValue() {
		return maxValue;
	}

	public Integer getMinLength() {
		return minLength;
	}

	public Integer getMaxLength() {
		return maxLength;
	}

	public Integer getPrecision() {
		return precision;
	}

	public Integer getScale() {
		return scale;
	}
}
