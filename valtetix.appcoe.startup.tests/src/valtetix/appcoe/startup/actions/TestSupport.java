package valtetix.appcoe.startup.actions;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import valtetix.appcoe.core.encryption.Decrypt;
import valtetix.appcoe.doc.Activator;
import valtetix.appcoe.license.manager.LicenseManagerClient;
import valtetix.appcoe.license.manager.LicenseNotFoundException;

/**
 * Helpers of the tests: the files they make, the startup job, the AppCOE message dialogs and the
 * licence server stand-in, which the tests run on their own port.
 */
public class TestSupport {
	public static final File PLUGIN_FOLDER = new Activator().getPluginFolder();
	private static final String LICENSE_PORT = "27999";

	static {
		System.setProperty("valtetix.appcoe.license.port", LICENSE_PORT);
	}

	/**
	 * Reads a static field of any access by reflection; get(null) works only because the field is
	 * static.
	 */
	public static Object constant(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	public static File write(File file, byte[] data) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
		return file;
	}

	/** Writes text in the .enc format that Decrypt reads. */
	public static File encrypt(File file, String text) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// Initialised without an IV, the cipher picks a random one. It is written first and
		// followed by the cipher text, the layout decrypt_file splits at byte 16.
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec((byte[]) constant(Decrypt.class, "KEY"), "AES"));
		write(file, cipher.getIV());
		Files.write(file.toPath(), cipher.doFinal(text.getBytes()), StandardOpenOption.APPEND);
		return file;
	}

	/** Writes a one-page PDF with standard security whose password is the manuals' key. */
	public static File encryptedPdf(File file) throws Exception {
		String key = (String) constant(StartupActions.class, "PUBLIC_KEY");
		try (PDDocument document = new PDDocument()) {
			document.addPage(new PDPage());
			// User and owner password are both the key, and the 256-bit key length selects AES-256
			// for the document.
			StandardProtectionPolicy policy = new StandardProtectionPolicy(key, key, new AccessPermission());
			policy.setEncryptionKeyLength(256);
			document.protect(policy);
			file.getParentFile().mkdirs();
			document.save(file);
		}
		return file;
	}

	/** @return whether the PDF still needs a password to open */
	public static boolean encrypted(File pdf) throws Exception {
		try (PDDocument document = Loader.loadPDF(pdf)) {
			// Opening without a password succeeds only when the file has no user password; any
			// other load failure propagates to the test.
			return false;
		} catch (org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException e) {
			return true;
		}
	}

	public static void waitForStartupJob() throws InterruptedException {
		// find(null) returns every job the manager holds; when the startup job has already
		// finished or was never scheduled, this returns at once.
		for (Job job : Job.getJobManager().find(null)) {
			if (job.getName().equals("AppCOE Initialization")) {
				job.join();
			}
		}
	}

	/** Runs the pending UI events, closes the AppCOE dialogs they open and returns their texts. */
	public static String dialogMessages() {
		Display display = Display.getCurrent();
		StringBuilder messages = new StringBuilder();
		display.asyncExec(new Runnable() {
			private int runs;

			@Override
			public void run() {
				// a dialog runs the events posted after it inside its own loop and may be the parent
				// of the dialogs they open, so all are read before any is closed, for some rounds
				List<Shell> dialogs = new ArrayList<>();
				for (Shell shell : display.getShells()) {
					if (!shell.isDisposed() && shell.getText().equals("AppCOE Optimized Target Code Generator")) {
						labels(shell, messages);
						dialogs.add(shell);
					}
				}
				for (Shell dialog : dialogs) {
					if (!dialog.isDisposed()) {
						dialog.close();
					}
				}
				// Ten rounds, each posted behind the events queued before it, give dialogs opened
				// by later events time to appear. readAndDispatch returns false only once the
				// queue is empty, and these reposts count as part of it.
				if (++runs < 10) {
					display.asyncExec(this);
				}
			}
		});
		while (display.readAndDispatch()) {
		}
		return messages.toString();
	}

	private static void labels(Composite parent, StringBuilder texts) {
		for (Control control : parent.getChildren()) {
			if (control instanceof Label label) {
				// Each label adds one line, so the tests can search dialog texts by substring.
				texts.append(label.getText()).append('\n');
			} else if (control instanceof Composite composite) {
				labels(composite, texts);
			}
		}
	}

	/** Starts the licence server stand-in of stubs/ and waits until it answers. */
	public static Process startLicenseServer() throws Exception {
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				new File(System.getProperty("appcoe.stubs"), "LicenseServer.java").getPath(), LICENSE_PORT).inheritIO().start();
		for (int i = 0;; i++) {
			try {
				// An empty-line probe counts as a live server even when the answer is REFUSED. The
				// loop makes up to 101 attempts with 200 ms pauses, about 20 seconds, before it
				// rethrows the last failure.
				LicenseManagerClient.getInstance();
				return server;
			} catch (LicenseNotFoundException e) {
				if (i == 100) {
					throw e;
				}
				Thread.sleep(200);
			}
		}
	}
}
