<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/reportTagLib.tld" prefix="rtl" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Single sign-on example</title>
</head>
<body>
<h1>Single sign-on example</h1>
<%-- AuthFilter has stored the negotiated token in the session; this credential uses it. --%>
<rtl:credential name="ssoCred" useSSO="true"/>
<p>A stored output, read from the repository as the signed-in user:</p>
<iframe width="600" height="160" src="<%= request.getContextPath() %>/reportingTaglib?actionName=RenderOutput&amp;repositoryCredentialName=ssoCred&amp;outputId=spsscr:///files/welcome.html&amp;divContainer=true"></iframe>
</body>
</html>
