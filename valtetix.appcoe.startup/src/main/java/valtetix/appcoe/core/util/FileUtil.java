/*
 * Walks a folder tree depth first and deletes the files that have the given name.
 */
package valtetix.appcoe.core.util;

import java.io.File;

public class FileUtil {
	/**
	 * Deletes every file named filename in root and in all folders below it.
	 */
	public static void recursiveDeleteFile(File root, String filename) {
		File[] files = root.listFiles();
		// listFiles gives null for a missing or unreadable folder, which ends that branch.
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				recursiveDeleteFile(file, filename);
			} else if (file.getName().equals(filename)) {
				file.delete();
			}
		}
	}
}
