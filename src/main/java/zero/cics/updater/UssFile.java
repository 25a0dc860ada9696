/*
 * Copies one file from a source tree into a destination tree, and keeps a backup of any file it
 * overwrites so the change can be undone. The constructor strips the source prefix to get a
 * relative path, then joins that path onto the destination and backup directories. Callers run
 * performBackup first, then replaceDest, then either deleteBackup or performRestore. Each method
 * returns 0 on success and otherwise a nonzero code from FileUtility.copyFile or ReturnCode.
 */
package zero.cics.updater;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UssFile {

	private static Logger LOGGER = UpdateLogger.getInstance();
	private String absoluteFilePath = "";
	private String relativeFilePath = "";
	private String filePrefix = "";
	private String backupAbsoluteFilePath = "";
	private String destAbsoluteFilePath = "";
	private boolean hasReplaced = false;

	public UssFile(String absoluate_filepath, String prefix, String dest_dir,
			String backup_dir) {
		//backup_dir must finish with /
		//dest_dir must finish with /
		setAbsoluteFilePath(absoluate_filepath);
		setFilePrefix(prefix);
		// This assumes absoluate_filepath starts with prefix: "/src/a/b.txt" with prefix "/src/"
		// gives "a/b.txt". A path shorter than the prefix throws StringIndexOutOfBoundsException.
		setRelativeFilePath(absoluate_filepath.substring(prefix.length()));
		// The paths are joined by plain concatenation, which is why the trailing slash is
		// required: backup_dir "/tmp/" gives "/tmp/a/b.txt".
		setBackupAbsoluteFilePath(backup_dir + getRelativeFilePath());
		setDestAbsoluteFilePath(dest_dir + getRelativeFilePath());
	}

	public int performBackup() {
		// The destination file is what gets backed up, not the source. A missing destination still
		// returns 0, so no backup exists and a later restore deletes the new copy instead.
		File src = new File(getDestAbsoluteFilePath());
		Debug.log("Backuping " + getBackupAbsoluteFilePath());
		if (!src.exists()) {
			Debug.log("Not exist: " + getDestAbsoluteFilePath());
			return 0;
		}
		int copyrc = FileUtility.copyFile(src,
				new File(getBackupAbsoluteFilePath()));
		return copyrc;
	}

	public int replaceDest() {
		// if the file is exsit, the existed file will be replaced.
		Debug.log("Copying " + getAbsoluteFilePath() + " to "
				+ getDestAbsoluteFilePath());
		int rc = 0;
		File dest = new File(getDestAbsoluteFilePath());
		if (!dest.exists()) {
			Debug.log("New file is copied: " + getDestAbsoluteFilePath());
		}
		rc = FileUtility.copyFile(new File(getAbsoluteFilePath()), dest);

		// The flag is set even when rc is nonzero, so a failed copy still makes performRestore act
		// on this file.
		setHasReplaced(true);
		return rc;
	}

	public int deleteBackup(){
		//keep for debug mode.
		if(Debug.isEnable()){
			return 0;
		}
		Debug.log("Deleting " + getBackupAbsoluteFilePath());
		int rc = 0;
		File dest = new File(getBackupAbsoluteFilePath());
		if (dest.exists()) {
			// A failed delete only logs a warning and rc stays 0, so cleanup never fails the
			// update.
			boolean delrc = dest.delete();
			if(!delrc){
				LOGGER.log(Level.WARNING, "Updater.DeleteFileFailed", dest.getAbsolutePath());
			}
		}
				
		return rc;
	}
	
	public int performRestore() {
		// if the file is exsit, the existed file will be replaced.
		
		if(!hasReplaced()){//file hasn't replaced, so we don't need to restore it.
			return 0;
		}
		
		Debug.log("Restoring " + getDestAbsoluteFilePath());

		int rc = 0;
		File bak = new File(getBackupAbsoluteFilePath());
		// With no backup, the destination did not exist before replaceDest, so undoing the change
		// means removing the copied file.
		if (!bak.exists()) {
			Debug.log("The file not existed, so skip: " + getDestAbsoluteFilePath());
			//just delete it.
			File f = new File(getDestAbsoluteFilePath());			
			if(!f.delete()){
				LOGGER.log(Level.WARNING, "Updater.DeleteFileFailed", getDestAbsoluteFilePath());
			}
			return 0;

		}
		rc = FileUtility.copyFile(bak,
				new File(getDestAbsoluteFilePath()));

		if (rc != 0) {
			LOGGER.log(Level.SEVERE, "Updater.RestoreFileFailed",
					new Object[] {getDestAbsoluteFilePath(),getBackupAbsoluteFilePath() });
			// The copy's own return code is replaced by one updater code, and both paths are
			// logged.
			return ReturnCode.RC_UPDATER_RESTORE_FILE_FAILED;
		} else {	
			return rc;
		}
	}
	

	public String getRelativeFilePath() {
		return relativeFilePath;
	}

	public void setRelativeFilePath(String relativeFilePath) {
		this.relativeFilePath = relativeFilePath;
	}

	public String getAbsoluteFilePath() {
		return absoluteFilePath;
	}

	public void setAbsoluteFilePath(String absoluteFilePath) {
		this.absoluteFilePath = absoluteFilePath;
	}

	public String getFilePrefix() {
		return filePrefix;
	}

	public void setFilePrefix(String filePrefix) {
		this.filePrefix = filePrefix;
	}

	public String getBackupAbsoluteFilePath() {
		return backupAbsoluteFilePath;
	}

	public void setBackupAbsoluteFilePath(String backupAbsoluteFilePath) {
		this.backupAbsoluteFilePath = backupAbsoluteFilePath;
	}

	public String getDestAbsoluteFilePath() {
		return destAbsoluteFilePath;
	}

	public void setDestAbsoluteFilePath(String destAbsoluteFilePath) {
		this.destAbsoluteFilePath = destAbsoluteFilePath;
	}
	
	public String getDetails(){

		// absoluteFilePath and hasReplaced are left out of this dump.
		StringBuffer buf = new StringBuffer();
		buf.append("UssFile Details:" + Constants.LINE_SEP);
		buf.append("- relative:" + relativeFilePath + Constants.LINE_SEP);
		buf.append("- filePrefix:" + filePrefix + Constants.LINE_SEP);
		buf.append("- backupAbsoluteFilePath:" + backupAbsoluteFilePath + Constants.LINE_SEP);
		buf.append("- destAbsoluteFilePath:" + destAbsoluteFilePath);
		
		return buf.toString();
	}

	public boolean hasReplaced() {
		return hasReplaced;
	}

	public void setHasReplaced(boolean hasReplaced) {
		this.hasReplaced = hasReplaced;
	}
}
