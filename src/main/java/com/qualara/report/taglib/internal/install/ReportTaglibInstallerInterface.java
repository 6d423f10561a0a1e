/*
 * Setup component that installs and removes plugin files under one subdirectory of a component
 * directory. setSetupContext must run before install or uninstall, because it builds the
 * FileInstaller they delegate to. That installer is rooted at the directory looked up by the
 * service id plus the subclass's getClaimedDirectory. setup, remove and postInstall do no work and
 * report success.
 */
package com.qualara.report.taglib.internal.install;

import com.qualara.setup.component.InstallServiceProvider;
import com.qualara.setup.component.SetupContext;
import com.qualara.setup.component.Setupable;
import com.qualara.setup.component.services.FileInstaller;
import com.qualara.setup.component.services.Services;
import com.qualara.util.diraccess.InputStreamManager;

import java.io.File;

public abstract class ReportTaglibInstallerInterface implements Setupable, InstallServiceProvider
{
    private static final String    SERVICE_GUID       = "c850dd50-7c8c-11db-9fe1-0800200c9a66" ;
    private File i_fRequestedDir;
    private FileInstaller        i_fFileInstaller  ;

    abstract protected String getClaimedDirectory() ;


    public void setSetupContext( SetupContext inSetupContext ) 
	{

        // The directory is looked up only on the first call. Later calls reuse it but still build
        // a new FileInstaller.
        if ( i_fRequestedDir == null )
        {
            i_fRequestedDir = Services.getComponentDirectory( SERVICE_GUID );
        }

        //  Perform plugin specific initializations
        i_fFileInstaller = new FileInstaller( new File( i_fRequestedDir, getClaimedDirectory() ));
    }


    public boolean setup() 
	{
        return true ;
    }

    public boolean remove() 
	{
        return true ;
    }


    public boolean install( InputStreamManager inputStreamManager, String pluginID )
    {
        return i_fFileInstaller.install( inputStreamManager, pluginID ) ;
    }

    public boolean uninstall( String pluginID )
    {
        boolean    success ;

        // Any exception from the installer is printed and reported as false. By contrast, install
        // returns the installer's own result.
        try
        {
            i_fFileInstaller.uninstall( pluginID );
            success = true  ;

        }
        catch ( Exception e )
        {
            e.printStackTrace() ;
            success =  false ;
        }

        return success ;
    }

    public boolean postInstall()
    {
        return true ;
    }

}
