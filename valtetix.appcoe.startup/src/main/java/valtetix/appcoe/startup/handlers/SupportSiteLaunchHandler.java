/*
 * Opens a hard-coded support web address in the workbench's external browser when its command
 * runs; an invalid address or a browser that fails to open is only reported as a printed stack
 * trace.
 */
package valtetix.appcoe.startup.handlers;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public class SupportSiteLaunchHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		try {
			URL url = new URL("https://www.vendor.example/support");
			PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser()
			.openURL(url);
		} catch (MalformedURLException | PartInitException e) {
			e.printStackTrace();
		}
		// The command produces no result value, so null is returned.
		return null;
	}

}
