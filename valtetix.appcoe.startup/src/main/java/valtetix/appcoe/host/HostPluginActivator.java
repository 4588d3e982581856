package valtetix.appcoe.host;

import valtetix.appcoe.doc.Activator;

/**
 * The host plug-in, which holds the encrypted libraries in lib/. It is installed in the same
 * bundle as the doc plug-in, so both share one folder.
 */
public class HostPluginActivator extends Activator {
}
