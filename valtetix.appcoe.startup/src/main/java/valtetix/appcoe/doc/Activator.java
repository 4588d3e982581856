/*
 * Finds the folder of the bundle that holds the runtime class, so a subclass gets its own bundle's
 * folder.
 */
package valtetix.appcoe.doc;

import java.io.File;

import org.eclipse.core.runtime.FileLocator;
import org.osgi.framework.FrameworkUtil;

/**
 * The doc plug-in, which holds the encrypted manuals in enc_pdfs/.
 */
public class Activator {
	/**
	 * @return the folder where the plug-in is installed
	 */
	public File getPluginFolder() {
		// null when the bundle's location cannot be resolved to a file.
		return FileLocator.getBundleFileLocation(FrameworkUtil.getBundle(getClass())).orElse(null);
	}
}
