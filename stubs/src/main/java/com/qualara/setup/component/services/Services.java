// Stand-in for the platform's setup Services: the component directory where installed
// components keep their files, taken from the setting qualara.components.dir.
package com.qualara.setup.component.services;

import java.io.File;

public class Services {

	public static File getComponentDirectory(String componentGuid) {
		return new File(System.getProperty("qualara.components.dir", "src/main/component"));
	}
}
