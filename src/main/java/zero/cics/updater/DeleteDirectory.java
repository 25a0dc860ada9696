package zero.cics.updater;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Deletes a folder with all that it holds.
 */
public class DeleteDirectory {

	/**
	 * @return true when the folder and all that it held are deleted
	 * @throws FileNotFoundException when the folder does not exist
	 */
	public static boolean deleteRecursive(File path) throws FileNotFoundException {
		if (!path.exists()) {
			throw new FileNotFoundException(path.getAbsolutePath());
		}
		boolean ret = true;
		File[] children = path.listFiles();
		if (children != null) {
			for (File child : children) {
				ret = deleteRecursive(child) && ret;
			}
		}
		return path.delete() && ret;
	}
}
