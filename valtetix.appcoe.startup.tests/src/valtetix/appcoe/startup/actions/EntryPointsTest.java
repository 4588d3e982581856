/*
 * Drives the product's entry points through the running workbench: IntroAction with and without a
 * perspective id, the support-site command through the handler service, and the title property
 * page opened on a new project. Each test works on the live workbench and its active window. For
 * that reason the intro is shown again before every IntroAction run, and the property dialog is
 * closed in a finally block.
 */
package valtetix.appcoe.startup.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.Test;

import valtetix.appcoe.startup.ui.propertypages.TitlePropertyPage;

/** The welcome page action, the support site command and the title property page. */
public class EntryPointsTest {
	private final IWorkbench workbench = PlatformUI.getWorkbench();

	/**
	 * Builds the parameters IntroAction receives; a null id leaves perspectiveId out entirely,
	 * which is the case where the intro must stay open.
	 */
	private Properties perspective(String id) {
		Properties params = new Properties();
		if (id != null) {
			params.setProperty("perspectiveId", id);
		}
		return params;
	}

	@Test
	public void introActionClosesTheIntroAndOpensThePerspective() {
		workbench.getIntroManager().showIntro(workbench.getActiveWorkbenchWindow(), false);
		new IntroAction().run(null, perspective(null));
		assertNotNull(workbench.getIntroManager().getIntro());

		new IntroAction().run(null, perspective("org.eclipse.team.ui.TeamSynchronizingPerspective"));
		assertNull(workbench.getIntroManager().getIntro());
		assertEquals("org.eclipse.team.ui.TeamSynchronizingPerspective",
				workbench.getActiveWorkbenchWindow().getActivePage().getPerspective().getId());
	}

	@Test
	public void unknownPerspectiveIsLogged() {
		List<Throwable> logged = new ArrayList<>();
		// Records the exception carried by each logged status, because the failure is expected as
		// a WorkbenchException rather than as a message text.
		ILogListener listener = (status, plugin) -> logged.add(status.getException());
		Platform.addLogListener(listener);
		workbench.getIntroManager().showIntro(workbench.getActiveWorkbenchWindow(), false);
		new IntroAction().run(null, perspective("no.such.perspective"));
		// The listener is removed before the assertions, so a failing assertion does not leave it
		// registered for later tests.
		Platform.removeLogListener(listener);
		assertNull(workbench.getIntroManager().getIntro());
		assertTrue(logged.toString(), logged.get(0) instanceof org.eclipse.ui.WorkbenchException);
	}

	@Test
	public void supportCommandOpensTheSiteInTheExternalBrowser() throws Exception {
		File log = new File(System.getenv("BROWSER_STAND_IN_LOG"));
		// A file left by an earlier run would otherwise satisfy both the wait and the assertion.
		log.delete();
		workbench.getService(IHandlerService.class).executeCommand("valtetix.appcoe.startup.supportSite", null);
		// Polls at most 50 times 100 ms, 5 seconds, for the file to appear; if it never does,
		// readString throws and the test fails.
		for (int i = 0; i < 50 && !log.exists(); i++) {
			Thread.sleep(100);
		}
		assertEquals("https://www.vendor.example/support", Files.readString(log.toPath()).trim());
	}

	@Test
	public void titlePageOfAProjectIsEmptyWithoutButtons() throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("demo");
		project.create(null);
		project.open(null);
		PreferenceDialog dialog = PreferencesUtil.createPropertyDialogOn(Display.getCurrent().getActiveShell(),
				project, "valtetix.appcoe.startup.titlePage", null, null);
		// Without this, open would run the dialog's event loop and not return until the dialog
		// closed.
		dialog.setBlockOnOpen(false);
		dialog.open();
		try {
			TitlePropertyPage page = (TitlePropertyPage) dialog.getSelectedPage();
			assertEquals(0, buttons((Composite) page.getControl()));
		} finally {
			dialog.close();
		}
	}

	/**
	 * Counts Button controls at any depth by recursing into nested composites; every other control
	 * counts zero.
	 */
	private int buttons(Composite parent) {
		int count = 0;
		for (Control control : parent.getChildren()) {
			count += control instanceof Button ? 1 : control instanceof Composite c ? buttons(c) : 0;
		}
		return count;
	}
}
