package valtetix.appcoe.startup.ui.propertypages;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbenchPropertyPage;
import org.eclipse.ui.dialogs.PropertyPage;

public class TitlePropertyPage extends PropertyPage implements
		IWorkbenchPropertyPage {

	public TitlePropertyPage() {
		super();
		// This must run before the page's controls are built, so the empty page never gets Restore
		// Defaults or Apply buttons.
		noDefaultAndApplyButton();		
	}

	@Override
	protected Control createContents(Composite parent) {		
		// The page only serves as a title; it has no contents of its own.
		return null;
	}
}
