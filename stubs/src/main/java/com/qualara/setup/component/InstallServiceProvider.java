// Stand-in for the platform's InstallServiceProvider: a plug-in that installs the entries of an
// InputStreamManager under a plug-in id, uninstalls them, and finishes after installing.
package com.qualara.setup.component;

import com.qualara.util.diraccess.InputStreamManager;

public interface InstallServiceProvider
{
	boolean install(InputStreamManager inputStreamManager, String pluginID);

	boolean uninstall(String pluginID);

	boolean postInstall();
}
