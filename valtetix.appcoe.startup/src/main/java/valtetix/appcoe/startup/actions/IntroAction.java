package valtetix.appcoe.startup.actions;

import java.util.Properties;

import valtetix.appcoe.core.util.AppCOEException;

import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.intro.IIntroPart;
import org.eclipse.ui.intro.IIntroSite;
import org.eclipse.ui.intro.config.IIntroAction;

/**
 * The IntroAction class is the action class that is called when one of the 
 * links in the custom intro plugin support perspectives is selected. It opens
 * the requested perspective and closes the intro shell
 */

public class IntroAction implements IIntroAction {
	
	/* (non-Javadoc)
	 * @see org.eclipse.ui.intro.config.IIntroAction#run(org.eclipse.ui.intro.IIntroSite, java.util.Properties)
	 */
	public void run(IIntroSite site, Properties params) {
		// A link without a perspectiveId does nothing and the intro stays open.
		String perspectiveID = params.getProperty("perspectiveId"); //$NON-NLS-1$
        if (perspectiveID != null) {
            IIntroPart introPart = PlatformUI.getWorkbench()
                    .getIntroManager().getIntro();
            // The intro is closed before the perspective is shown, so it is already gone even if
            // showing the perspective fails.
            PlatformUI.getWorkbench().getIntroManager().closeIntro(introPart);
            IWorkbench wb = PlatformUI.getWorkbench();
            try {
				wb.showPerspective(perspectiveID, wb.getActiveWorkbenchWindow());
			} catch (WorkbenchException e) {
				new AppCOEException(e);
			}
        }
	}
	
}
