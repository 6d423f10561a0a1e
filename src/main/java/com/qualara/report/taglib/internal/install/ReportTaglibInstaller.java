/*
 * Supplies the subdirectory name that the base installer joins to the component directory.
 */
package com.qualara.report.taglib.internal.install;

public class ReportTaglibInstaller extends ReportTaglibInstallerInterface
{

    private final String i_ClaimedDirectory = "paswTagLib" ;

    protected String getClaimedDirectory()
    {
        return i_ClaimedDirectory ;
    }

}
