package valtetix.appcoe.startup.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static valtetix.appcoe.startup.actions.TestSupport.*;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Comparator;

import org.eclipse.e4.ui.model.application.ui.basic.MTrimElement;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class StartupActionsTest {
	private final File lib = new File(PLUGIN_FOLDER, "lib");
	private final File pdfs = new File(PLUGIN_FOLDER, "enc_pdfs");
	private final File linux = new File(lib, "linux");
	private File plain, enc, ada, releaseNotes, posixManual;

	@Before
	public void makeFiles() throws Exception {
		// the startup that the workbench ran found no lib/ and no enc_pdfs/
		waitForStartupJob();
		// Reads and closes whatever dialogs the earlier startup run left queued, so the test does
		// not count them.
		dialogMessages();
		plain = write(new File(linux, "process/libposix_interface.a"), "posix".getBytes());
		enc = encrypt(new File(linux, "libappcoe_linux.a.enc"), "linux");
		ada = write(new File(linux, "ada_rtl/linux/librtl.a"), "ada".getBytes());
		releaseNotes = encryptedPdf(new File(pdfs, "Release_Notes.pdf"));
		posixManual = encryptedPdf(new File(pdfs, "POSIX_Interface_Reference_Manual.pdf"));
	}

	@After
	public void deleteFiles() throws Exception {
		for (File folder : new File[] { lib, pdfs }) {
			if (folder.exists()) {
				// Reverse order visits children before their folder, because File.delete removes
				// only empty folders.
				Files.walk(folder.toPath()).sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
			}
		}
	}

	@Test
	public void startupDecryptsDefaultManualsHidesQuickAccessAndDeletesLibrariesWithoutLicenceServer()
			throws Exception {
		new AppCOEStartup().earlyStartup();
		waitForStartupJob();
		assertEquals("", dialogMessages());

		assertFalse(encrypted(releaseNotes));
		assertTrue(encrypted(posixManual));
		assertFalse(plain.exists());
		assertFalse(ada.exists());
		assertTrue(enc.exists());
		WorkbenchWindow window = (WorkbenchWindow) PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		for (MTrimElement element : window.getTopTrim().getChildren()) {
			if ("SearchField".equals(element.getElementId())) {
				Widget widget = (Widget) element.getWidget();
				assertTrue(widget == null || widget.isDisposed());
			}
		}
		assertFalse(PlatformUI.getWorkbench().isClosing());
	}

	@Test
	public void refusedLicenceLeavesLibrariesAndManualsAsTheyWere() throws Exception {
		Process server = startLicenseServer();
		try {
			StartupActions actions = new StartupActions(PlatformUI.getWorkbench());
			actions.decryptLibs();
			actions.decryptPDFs();
		} finally {
			server.destroy();
		}
		assertTrue(plain.exists());
		assertTrue(ada.exists());
		assertFalse(new File(linux, "libappcoe_linux.a").exists());
		assertTrue(encrypted(posixManual));
	}

	@Test
	public void missingFoldersAreReported() throws Exception {
		deleteFiles();
		StartupActions actions = new StartupActions(PlatformUI.getWorkbench());
		actions.decryptLibs();
		actions.decryptPDFs();
		String messages = dialogMessages();
		assertTrue(messages, messages.contains("Could not locate the host library directory."));
		assertTrue(messages, messages.contains("Could not locate the pdfs manuals directory."));
	}

	@Test
	public void oldKernelIsReportedThenClosesTheWorkbenchInTheUIThread() throws Exception {
		boolean[] closedInUI = new boolean[1];
		int shells = Display.getCurrent().getShells().length;
		// Every call on this proxy workbench records whether it ran on the UI thread with no more
		// shells open than at the start, that is, after the kernel dialog was closed.
		IWorkbench workbench = (IWorkbench) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IWorkbench.class }, (proxy, method, args) -> closedInUI[0] = Display.getCurrent() != null
						&& Display.getCurrent().getShells().length == shells);
		String version = System.getProperty("os.version");
		try {
			// 2.6.32 must come first: nothing resets closedInUI, so after the 2.4.20 round it
			// would stay true.
			for (String kernel : new String[] { "2.6.32", "2.4.20" }) {
				System.setProperty("os.version", kernel);
				// as in the startup job, the check runs outside the UI thread
				Thread check = new Thread(new StartupActions(workbench)::checkLinuxVersion);
				// While join blocks the UI thread the check cannot wait on it. The dialog and the
				// expected close can therefore run only once dialogMessages dispatches the queued
				// events.
				check.start();
				check.join();
				assertEquals(kernel.equals("2.4.20"), dialogMessages().contains("Current kernel version: 2.4.20"));
				assertEquals(kernel.equals("2.4.20"), closedInUI[0]);
			}
		} finally {
			// Restores the real kernel version so later tests see it.
			System.setProperty("os.version", version);
		}
	}
}
