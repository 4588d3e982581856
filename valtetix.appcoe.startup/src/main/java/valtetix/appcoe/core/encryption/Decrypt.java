/*
 * DecryptAdaLib only builds the path of an Ada archive under root and hands an existing one to
 * decrypt_file. decrypt_file reads the whole file, splits it into IV and cipher text and writes
 * the result. Failures are logged, never thrown, so a caller learns of success only from the
 * output file.
 */
package valtetix.appcoe.core.encryption;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.eclipse.core.runtime.Platform;

/**
 * Decrypts the product's encrypted libraries. An .enc file holds a 16-byte initialisation vector
 * followed by the library encrypted with AES-128 in CBC mode with PKCS#5 padding under KEY. The Ada
 * runtime archives of a platform lie in ada_rtl/&lt;platform&gt;/ below the library folder.
 */
public class Decrypt {
	/**
	 * Sixteen bytes, so the cipher runs AES-128; the tests read this field by reflection to write
	 * matching files.
	 */
	static final byte[] KEY = { 0x52, 0x06, 0x65, 0x35, 0x51, 0x07, 0x78, 0x07, 0x70, 0x1D, 0x42, 0x7c,
			0x24, 0x7D, 0x0d, 0x73 };

	/**
	 * Decrypts the Ada runtime archive name.enc of the platform version into name.
	 */
	public static void DecryptAdaLib(File root, String name, String version) {
		File folder = new File(root, "ada_rtl" + File.separator + version);
		File file = new File(folder, name + ".enc");
		// An archive that is missing for this platform is skipped without a log entry.
		if (file.exists()) {
			new Decrypt().decrypt_file(file, new File(folder, name));
		}
	}

	/**
	 * Writes the plain bytes of the encrypted file in to out; a failure is logged.
	 */
	public void decrypt_file(File in, File out) {
		try {
			byte[] data = Files.readAllBytes(in.toPath());
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"),
					new IvParameterSpec(Arrays.copyOf(data, 16)));
			// The output is written only after doFinal succeeds, so a wrong key or bad padding
			// creates no file.
			Files.write(out.toPath(), cipher.doFinal(data, 16, data.length - 16));
		} catch (Exception e) {
			Platform.getLog(Decrypt.class).error("Could not decrypt " + in, e);
		}
	}
}
