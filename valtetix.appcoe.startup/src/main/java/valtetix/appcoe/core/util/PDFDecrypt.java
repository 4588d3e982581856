/*
 * Holds the key and paths given at construction. decrypt loads the manual with the key and saves
 * it without security, and it logs any failure instead of throwing.
 */
package valtetix.appcoe.core.util;

import java.io.File;
import java.nio.file.Files;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.eclipse.core.runtime.Platform;

/**
 * Removes the PDF standard security of a manual whose password is the key.
 */
public class PDFDecrypt {
	private final String key;
	private final String inPath;
	private final String outPath;

	public PDFDecrypt(String key, String inPath, String outPath) {
		this.key = key;
		this.inPath = inPath;
		this.outPath = outPath;
	}

	/**
	 * Writes the document without encryption to the output path, which may be the input path.
	 */
	public void decrypt() {
		// The whole file is read first, so the output may replace the input.
		try (PDDocument document = Loader.loadPDF(Files.readAllBytes(new File(inPath).toPath()), key)) {
			// Makes save drop the encryption, so the saved copy opens without a password.
			document.setAllSecurityToBeRemoved(true);
			document.save(outPath);
		} catch (Exception e) {
			// A missing file or a wrong key ends here; the message names the input path.
			Platform.getLog(PDFDecrypt.class).error("Could not decrypt " + inPath, e);
		}
	}
}
