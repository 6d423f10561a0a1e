/*
 * Generates the taglib's start-up JavaScript. It first emits a g_Translatables array filled from
 * the reportTagLibJSMessages bundle for the request's locale. It then emits an initializeTaglib
 * function that calls loadReports, a call passing the web application's context path to
 * setTagLibApplicationContext, and code that hooks initializeTaglib to the window load event
 * through addEventListener, or attachEvent when that is missing. Clients may cache the script
 * publicly for 30 minutes.
 */
package com.qualara.report.taglib.actions;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class InitTagLibAction extends BaseAction
{

    public void doProcess( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
    {

        response.setContentType( "text/javascript;charset=utf-8" );
        response.setHeader( "Content-Disposition", "taglibInit.js" );
        response.setHeader( "Cache-Control", "public, max-age=1800" );

        PrintWriter writer = response.getWriter();
        writeTranslatables( request, writer );
        writer.println( "function initializeTaglib()" );
        writer.println( "{"  );
        writer.println( "    loadReports();" );
        writer.println( "}" );
        writer.println();
        writer.println( "    setTagLibApplicationContext( '" + request.getContextPath() + "');" );
        writer.println( "if (window.addEventListener)" );
        writer.println( "    window.addEventListener('load', initializeTaglib, false);" );
        writer.println( "else if (window.attachEvent)" );
        writer.println( "   window.attachEvent('onload', initializeTaglib);");
        writer.println();
    }

    private void writeTranslatables( HttpServletRequest request, PrintWriter writer )
    {

        writer.println( "var g_Translatables = new Array();" );
        Locale locale =  request.getLocale();
        ResourceBundle bundle = ResourceBundle.getBundle( "resources.reportTagLibJSMessages", locale );
        Enumeration keysEnum = bundle.getKeys();
        while ( keysEnum.hasMoreElements() )
        {
            String key = ( String ) keysEnum.nextElement();
            String value;
            // In pseudo mode each value is prefixed with the locale's language code and a fixed
            // character before the message.
            if ( c_usePseudo )
            {
                value = locale.getLanguage() + "\u5040 " + bundle.getString( key );
            }
            else
            {
                value = bundle.getString( key );
            }
            if ( value.indexOf( '\'' ) >= 0 )
            {
                // Each single quote becomes a backslash and a quote, so the value stays inside the
                // single-quoted JavaScript literal: it's becomes it\'s. The source needs four
                // backslashes because both Java strings and regex replacements treat the backslash
                // as an escape. Keys are written unescaped.
                value = value.replaceAll( "'", "\\\\'" );
            }
            writer.println( "    g_Translatables['" + key + "']='" + value + "';" );
        }
    }

    /**
     * Read once when the class loads: the system property turns pseudo mode on whenever it exists,
     * whatever its value, even an empty one.
     */
    private static boolean c_usePseudo = System.getProperty(
            "com.qualara.language.debugMode" ) != null;

}
