/*
 * Tests the core helpers against a temporary folder: TargetXML lookups, library decryption with
 * Decrypt and manual decryption with PDFDecrypt. A Platform log listener is registered before each
 * test and removed after it, and it collects the message of every logged status. The failure cases
 * use that list to check that the file they broke is named in the error log.
 */
package valtetix.appcoe.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static valtetix.appcoe.startup.actions.TestSupport.encrypt;
import static valtetix.appcoe.startup.actions.TestSupport.write;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.Platform;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import valtetix.appcoe.core.encryption.Decrypt;

public class CoreTest {
	private final List<String> log = new ArrayList<>();
	private final ILogListener listener = (status, plugin) -> log.add(status.getMessage());
	private File root;

	@Before
	public void setUp() throws Exception {
		root = Files.createTempDirectory("appcoe").toFile();
		Platform.addLogListener(listener);
	}

	@After
	public void tearDown() {
		Platform.removeLogListener(listener);
	}

	@Test
	public void targetXmlNamesEveryTargetAndLibrary() {
		TargetXML targets = TargetXML.getInstance();
		assertEquals("windows", targets.getLibPath("Windows", "XP"));
		assertEquals("linux", targets.getLibPath("Linux", "2.4.x or Greater"));
		// Prefix, name and suffix from the same lib element, joined, must give the full archive
		// file name.
		assertEquals("libappcoe_linux.a", targets.getLibPrefix("Linux", "2.4.x or Greater")
				+ targets.getLibName("Linux", "2.4.x or Greater") + targets.getLibSuffix("Linux", "2.4.x or Greater"));
		assertEquals("rtlinux_interface", targets.getLibName("RTLINUX_INTERFACE", "INTERFACE"));
	}

	@Test
	public void decryptWritesThePlainLibraryAndLogsABrokenOne() throws Exception {
		File plain = new File(root, "libposix.a");
		new Decrypt().decrypt_file(encrypt(new File(root, "libposix.a.enc"), "posix library"), plain);
		assertEquals("posix library", Files.readString(plain.toPath()));

		encrypt(new File(root, "ada_rtl/linux/librtl.a.enc"), "ada runtime");
		Decrypt.DecryptAdaLib(root, "librtl.a", "linux");
		assertEquals("ada runtime", Files.readString(new File(root, "ada_rtl/linux/librtl.a").toPath()));

		// Thirteen plain bytes are fewer than the 16-byte IV that decrypt_file reads first, so the
		// cipher call fails before Files.write. No output appears, and the logged message carries
		// the input path.
		new Decrypt().decrypt_file(write(new File(root, "broken.a.enc"), "not encrypted".getBytes()),
				new File(root, "broken.a"));
		assertFalse(new File(root, "broken.a").exists());
		assertTrue(log.toString(), log.get(0).contains("broken.a.enc"));
	}

	@Test
	public void missingManualIsLogged() {
		String missing = new File(root, "missing.pdf").getPath();
		// Input and output are the same missing path; reading it fails inside decrypt, which logs
		// the input path instead of throwing.
		new PDFDecrypt("key", missing, missing).decrypt();
		assertTrue(log.toString(), log.get(0).contains(missing));
	}
}
