package zero.cics.updater;

import java.io.File;
import java.util.ArrayList;
import java.util.logging.Logger;

public class UssFileReplacer {
	
	private static Logger LOGGER = UpdateLogger.getInstance();

	private String srcDir = "";
	private String destDir = "";
	private String tempDir = "";
	private ArrayList<UssFile> ussFiles = new ArrayList<UssFile>();

	public UssFileReplacer(String src_dir, String dest_dir, String tmp_dir) {
		
		setDestDir(dest_dir);
		setSrcDir(src_dir);
		setTempDir(tmp_dir);
	}

	public int performReplacing() {
		int rc = 0;
		
		Debug.log("-----------------------------");
		Debug.log("Now perform the replacing... ");
		Debug.log("From: " + getSrcDir());
		Debug.log("To: " +getDestDir());
		
		File src_dir = new File(getSrcDir());
		Debug.log("Analysising the dir: " + getSrcDir());
		analyseFileList(src_dir); // set ussfile List
		for (UssFile f : getUssFilesInformation()) {
			rc = f.performBackup();  // back up existed file to temp dir
			if (rc != 0) {
				return rc;
			}
		}
		for (UssFile f : getUssFilesInformation()) {
			rc = f.replaceDest();  // if the file is exsit, the existed file will be replaced.
			if (rc != 0) {
				return rc;
			}
		}
		
		for (UssFile f : getUssFilesInformation()) {
			f.deleteBackup();  // remove the backup copy from temp dir
		}
		
		Debug.log("perform the replacing is finished");
		Debug.log("-----------------------------");
		return rc;
	}
	
	public int performRestoring(){
		
		int rc = 0;
		
		Debug.log("-----------------------------");
		Debug.log("Now perform the restoring... ");
		Debug.log("In: " +getDestDir());
		
		for (UssFile f : getUssFilesInformation()) {
			int restore_rc = f.performRestore();  // restore the file from temp dir
			if (restore_rc != 0) {
				rc = restore_rc;//continue run to restore other files, will show the last return code. 
			}
		}
		
		
		Debug.log("perform the restoring is finished");
		Debug.log("-----------------------------");
		return rc;
	}

	public void analyseFileList(File file) {
		Debug.log("Analysing " + file.getAbsolutePath());
		if (file.isFile()) {
			Debug.log("now create Uss file instance...");
			// create a new USS file object to store the information
			UssFile ussfile = new UssFile(file.getAbsolutePath(),getSrcDir(),getDestDir(),getTempDir());
			// add the new object into the file list.
			addToUssFileList(ussfile);
		} else {
			File[] fs = file.listFiles();
			if(fs == null){
				//not a readable directory, nothing to analyse.
				return;
			}
			for (File f : fs) {
				analyseFileList(f);
			}
		}
	}

	private void addToUssFileList(UssFile f) {
		getUssFilesInformation().add(f);
	}

	private ArrayList<UssFile> getUssFilesInformation() {
		return ussFiles;
	}
	
	public String getSrcDir() {
		return srcDir;
	}

	public void setSrcDir(String srcDir) {
		this.srcDir = srcDir;
	}	
	
	public String getDestDir() {
		return destDir;
	}

	public void setDestDir(String destDir) {
		this.destDir = destDir;
	}

	public String getTempDir() {
		return tempDir;
	}

	public void setTempDir(String tempDir) {
		this.tempDir = tempDir;
	}	

	
}
