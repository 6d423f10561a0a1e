// Stand-in for the platform's setup host: loads a setup plug-in (a Setupable and
// InstallServiceProvider) by class name and drives it the way the platform's installer does:
//   install <plug-in class> <folder> [plug-in id]: setSetupContext, setup, install (the folder's
//     files through an InputStreamManager), postInstall
//   uninstall <plug-in class> [plug-in id]: setSetupContext, uninstall, remove
// The plug-in id defaults to the class name. A failed step ends it with an exception.
package com.qualara.setup;

import com.qualara.setup.component.InstallServiceProvider;
import com.qualara.setup.component.SetupContext;
import com.qualara.setup.component.Setupable;
import com.qualara.util.diraccess.InputStreamManager;

import java.io.File;

public class SetupHost
{
	public static void main(String[] args) throws Exception
	{
		boolean install = args.length >= 3 && "install".equals(args[0]);
		boolean uninstall = args.length >= 2 && "uninstall".equals(args[0]);
		if (!install && !uninstall) {
			throw new IllegalArgumentException("usage: install <plug-in class> <folder> [plug-in id] | uninstall <plug-in class> [plug-in id]");
		}
		Object plugin = Class.forName(args[1], true, Thread.currentThread().getContextClassLoader()).getDeclaredConstructor().newInstance();
		int idIndex = install ? 3 : 2;
		String pluginID = args.length > idIndex ? args[idIndex] : args[1];
		boolean ok = install ? install(plugin, new File(args[2]), pluginID) : uninstall(plugin, pluginID);
		if (!ok) {
			throw new IllegalStateException(args[0] + " " + pluginID + " failed");
		}
		System.out.println(args[0] + " " + pluginID + " succeeded");
	}

	public static boolean install(Object plugin, File folder, String pluginID)
	{
		((Setupable)plugin).setSetupContext(new SetupContext());
		return ((Setupable)plugin).setup()
				&& ((InstallServiceProvider)plugin).install(new InputStreamManager(folder), pluginID)
				&& ((InstallServiceProvider)plugin).postInstall();
	}

	public static boolean uninstall(Object plugin, String pluginID)
	{
		((Setupable)plugin).setSetupContext(new SetupContext());
		return ((InstallServiceProvider)plugin).uninstall(pluginID) && ((Setupable)plugin).remove();
	}
}
