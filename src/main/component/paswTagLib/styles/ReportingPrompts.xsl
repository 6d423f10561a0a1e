<?xml version="1.0" encoding="UTF-8"?>
<!--
  Prompt HTML for a report, made from the report metadata document (a SOAP envelope) after
  ActionHelper has edited it. One labelled field per report variable, named by the variable:
  a select when the variable has selection values or belongs to a cascading group, a text input
  otherwise, a hidden input when the variable is skipped (skipIfHasValue is "true" after the
  edit). Every select of a cascading group but the last refreshes the following prompt through
  the page script: refreshCascadingPrompt(select, cascadingGroupName, listOfIdsStr, reportPromptId).
  When reportParameterName is set, only that variable is written.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
	xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
	xmlns:m="http://www.qualara.com/reporting/ws/schema"
	exclude-result-prefixes="xsi m">

	<xsl:output method="html" encoding="UTF-8"/>

	<xsl:param name="locale"/>
	<xsl:param name="reportParameterName"/>
	<xsl:param name="reportPromptId"/>
	<xsl:param name="localizedMessagesBundleName"/>
	<xsl:param name="applicationContext"/>
	<xsl:param name="fileMimeType"/>

	<xsl:template match="/">
		<div class="reportPrompts">
			<xsl:for-each select="//m:variableGroups/m:reportVariables[not(string($reportParameterName)) or m:variableName/m:name = $reportParameterName]">
				<xsl:call-template name="prompt"/>
			</xsl:for-each>
		</div>
	</xsl:template>

	<xsl:template name="prompt">
		<xsl:variable name="name" select="m:variableName/m:name"/>
		<xsl:variable name="default" select="m:promptProperties/m:defaultValues/m:value"/>
		<xsl:variable name="cascading" select="contains(../@xsi:type, 'CascadingVariableGroup')"/>
		<xsl:choose>
			<xsl:when test="m:promptProperties/m:skipIfHasValue = 'true'">
				<input type="hidden" name="{$name}" value="{$default}"/>
			</xsl:when>
			<xsl:otherwise>
				<div class="reportPrompt">
					<label>
					<xsl:value-of select="$name"/>
					<xsl:text> </xsl:text>
					<xsl:choose>
						<xsl:when test="m:selectionValues or $cascading">
							<select name="{$name}">
								<xsl:if test="$cascading and following-sibling::m:reportVariables">
									<xsl:attribute name="onchange">
										<xsl:text>refreshCascadingPrompt(this, '</xsl:text>
										<xsl:value-of select="../m:name"/>
										<xsl:text>', '</xsl:text>
										<xsl:for-each select="../m:reportVariables">
											<xsl:if test="position() &gt; 1">,</xsl:if>
											<xsl:value-of select="m:variableName/m:name"/>
										</xsl:for-each>
										<xsl:text>', '</xsl:text>
										<xsl:value-of select="$reportPromptId"/>
										<xsl:text>')</xsl:text>
									</xsl:attribute>
								</xsl:if>
								<xsl:for-each select="m:selectionValues">
									<option value="{m:value}">
										<xsl:if test="m:value = $default">
											<xsl:attribute name="selected">selected</xsl:attribute>
										</xsl:if>
										<xsl:choose>
											<xsl:when test="string(m:description)"><xsl:value-of select="m:description"/></xsl:when>
											<xsl:otherwise><xsl:value-of select="m:value"/></xsl:otherwise>
										</xsl:choose>
									</option>
								</xsl:for-each>
							</select>
						</xsl:when>
						<xsl:otherwise>
							<input type="text" name="{$name}" value="{$default}"/>
						</xsl:otherwise>
					</xsl:choose>
					</label>
				</div>
			</xsl:otherwise>
		</xsl:choose>
	</xsl:template>
</xsl:stylesheet>
