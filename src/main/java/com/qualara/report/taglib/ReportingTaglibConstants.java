/*
 * Shared string keys and names for the reporting tags; as interface fields they are implicitly
 * public static final, and tags that implement the interface, such as CredentialTag and
 * OutputLocationTag, use them unqualified alongside those inherited from ERExtensionConstants.
 * Several serve as attribute keys in the servlet session and page context, others as XML attribute
 * names and message bundle keys.
 */
package com.qualara.report.taglib;

import com.qualara.er.extension.ERExtensionConstants;

/**
 * Contains constants used by the reporting tags
 */
public interface ReportingTaglibConstants extends ERExtensionConstants {
  /**
   * Key under which CredentialTag stores a map from credential name to Credential in both the page
   * context and the HTTP session; the page map rejects a repeated name within one page, while the
   * session map keeps the latest credential for each name across pages.
   */
  String CREDENTIALS_MAP = "Credentials"; //$NON-NLS-1$
  /**
   * Session attribute that CredentialTag reads as a byte array and attaches to a credential when
   * useSSO parses as true; if the attribute is absent the credential gets a null token.
   */
  String BYTE_ARRAY_SSO_TOKEN = "SSO_TOKEN"; //$NON-NLS-1$
  String REPORT_TAGS = "ReportTags"; //$NON-NLS-1$
  String REPORT_PROMPT_TAGS = "ReportPromptTags"; //$NON-NLS-1$
  String DISPLAY_PROMPTS = "DisplayPrompts"; //$NON-NLS-1$
  String TAGLIB_INIT_ACTION = "TaglibInit"; //$NON-NLS-1$
  String RENDER_REPORT      = "RenderReport";//$NON-NLS-1$
  String RENDER_OUTPUT      = "RenderOutput";//$NON-NLS-1$
  String CASCADE_PROMPTS = "RetrieveCascadingPrompts"; //$NON-NLS-1$
  String HTMLC_PART = "RetrieveHtmlcPart";//$NON-NLS-1$
  String VIEW_JSP = "viewJSP";
  String RUN_JSP = "runJSP";

  String INVOKE_SERVICE_ACTION = "InvokeService";
  String INVOKE_SERVICE_CLASS = "ServiceClass";

  String CSS2 = "css2"; //$NON-NLS-1$
  String IMAGE2 = "image2"; //$NON-NLS-1$
  String FILE_ACTION = "file-viewer";//$NON-NLS-1$
  String REPORT_LOCATION = "reportLocation"; //$NON-NLS-1$
  String DATA_SOURCE_LOGINS = "dataSourceLogins"; //$NON-NLS-1$
  String REPORT_PARAMETER_NAME = "reportParameterName"; //$NON-NLS-1$
  String REPORT_PROMPT_ID = "reportPromptId"; //$NON-NLS-1$
  String JS_MESSAGES_ARRAY = "jsMessagesArray"; //$NON-NLS-1$
  String VALIDATE_JS_FUNCTION = "validateJSFunction"; //$NON-NLS-1$
  String GET_VALUE_JS_FUNCTION = "getValueJSFunction"; //$NON-NLS-1$
  String ID = "id"; //$NON-NLS-1$
  String UTF_8 = "UTF-8"; //$NON-NLS-1$
  String XML = "xml"; //$NON-NLS-1$
  String PROMPT_ID = "promptId"; //$NON-NLS-1$
  String TARGET_NAME_PARAMETER = "targetNameParameter"; //$NON-NLS-1$
  String PARAMETER_VALUE = "parameterValue"; //$NON-NLS-1$
  String COLUMN_NAME = "columnName"; //$NON-NLS-1$
  String SOURCE_REPORT_NAME = "sourceReportName"; //$NON-NLS-1$
  String LINK_TYPE = "linkType"; //$NON-NLS-1$
  String NAME   = "name"; //$NON-NLS-1$
  String REPORT_DEFINITION_URI = "reportDefinitionURI"; //$NON-NLS-1$
  String REPOSITORY_CREDENTIAL_NAME = "repositoryCredentialName"; //$NON-NLS-1$
  String DATA_SOURCE_CREDENTIAL_NAME = "datasourceCredentialName"; //$NON-NLS-1$
  String OUTPUT_TYPE = "outputType"; //$NON-NLS-1$
  /**
   * With LOCATION and PART_ID, these are the attribute names OutputLocationTag.generateChildXML
   * writes on its outputLocation element; partId is written only when set.
   */
  String OUTPUT_ID = "outputId"; //$NON-NLS-1$
  String PART_ID = "partId"; //$NON-NLS-1$
  String LOCATION = "location"; //$NON-NLS-1$
  String ACTIVATE = "activate"; //$NON-NLS-1$
  String SHOW_TITLE = "showTitle"; //$NON-NLS-1$
  String TITLE     = "title";//$NON-NLS-1$
  String SHOW_TOOL_BAR = "showToolBar"; //$NON-NLS-1$
  String SHOW_NAVIGATION_BAR = "showNavigationBar"; //$NON-NLS-1$
  String WIDTH = "width"; //$NON-NLS-1$
  String HEIGHT = "height"; //$NON-NLS-1$
  String REPORT_NAME = "reportName"; //$NON-NLS-1$
  String UTF_ENCODING = "charset=UTF-8"; //$NON-NLS-1$
  String NONE = "none";//$NON-NLS-1$
  String ONLOAD = "onload"; //$NON-NLS-1$
  String APP_CONTEXT = "applicationContext"; //$NON-NLS-1$
  String TEMP_FILES_HANDLER = "sessionTimeoutIndicator"; //$NON-NLS-1$
  /**
   * Message keys in the same dotted form as the key CredentialTag passes to
   * ResourceManager.getProperty for localized validation text.
   */
  String REPORT_LOCATION_DIV_NOT_VALID_FOR_MHT = "ReportTaglib.Report.MHT.Location.DIV.NotValid";  //$NON-NLS-1$
  String REPORT_LOCATION_DIV_NOT_VALID_FOR_RPTDOCUMENT = "ReportTaglib.Report.RPTDocument.Location.DIV.NotValid"; //$NON-NLS-1$
  String UNABLE_RENDER_REPORT = "ReportTaglib.Report.Render.Failed";//$NON-NLS-1$
  String SESSION_EXPIRED = "ReportTaglib.Report.Session.Expired";//$NON-NLS-1$
  String UNABLE_RETRIEVE_CASCADEPROMPT = "ReportTaglib.Report.CascadingPrompts.Failed";//$NON-NLS-1$
  String CONTENT_TYPES_SERVICE = "content_types_service"; //$NON-NLS-1$
  String REPORTING_TAGLIB = "reportingTaglib"; //$NON-NLS-1$
}
