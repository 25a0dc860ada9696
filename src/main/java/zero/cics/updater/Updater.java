/*
 * Installs or updates native modules in a CICS load library on z/OS, refreshes USS files under
 * ZERO_HOME, and rolls back the earlier steps when a later one fails. performUpdating runs the
 * steps in order: readConfigFile sets the load library name; the library is checked, or created
 * with a TSO command if it is absent; in update mode the existing members are copied into a
 * time-named temp folder; then the new natives are copied in, and UssFileReplacer replaces USS
 * files using the same temp folder. On failure, restoreNatives copies the saved members back and
 * restoreZrpAndZrh rewrites two ZERO_HOME files to name the last version again; both return 0 at
 * once in install mode. When restoring the natives fails, the temp folder with the saved members
 * is left in place.
 */
package zero.cics.updater;

import com.ibm.jzos.ZFile;
import com.ibm.jzos.ZFileException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Copies the natives into the CICS load library and updates the USS files,
 * restoring the previous state when a step fails.
 */
public class Updater {
	/**
	 * The Enum UpdateMode.
	 */
	enum UpdateMode {
		
		/** The install. */
		install, 
 /** The update. */
 update
	}

	/**
	 * Messages are logged as keys with parameters rather than literal text.
	 */
	private static Logger LOGGER = UpdateLogger.getInstance();

	/** The ds load library path. */
	private String dsLoadLibraryPath = "";

	/** The module current version. */
	private String moduleCurrentVersion = "";

	/** The module current version path. */
	private String moduleCurrentVersionPath = "";

	/** The module last version. */
	private String moduleLastVersion = "";

	/** The module last version path. */
	private String moduleLastVersionPath = "";

	/** The update mode. */
	private UpdateMode updateMode = null;

	/** The temporary folder path. */
	private String temporaryFolderPath = "";

	/**
	 * Instantiates a new updater.
	 * 
	 * @param current_version
	 *            the current_version
	 * @param last_version
	 *            the last_version
	 * @param current_module_path
	 *            the current_module_path
	 * @param last_module_path
	 *            the last_module_path
	 * @param mode
	 *            the mode
	 */
	public Updater(String current_version, String last_version,
			String current_module_path, String last_module_path, String mode) {
		// The last version path is set only in update mode, so in install mode it keeps its field
		// initializer.
		this.setModuleCurrentVersion(current_version);
		this.setModuleLastVersion(last_version);
		this.setModuleCurrentVersionPath(current_module_path);
		Debug.log("mode=" + mode);
		// Any other value after trimming, including a misspelt one, selects update mode; a null
		// mode throws NullPointerException here.
		if (mode.trim().equals("install")) {
			this.setUpdateMode(UpdateMode.install);
		} else {
			this.setUpdateMode(UpdateMode.update);
			this.setModuleLastVersionPath(last_module_path);
		}
		// The name is ZERO_HOME plus a fixed prefix plus the current time string; performUpdating
		// replaces it if a folder with this name already exists.
		this.setTemporaryFolderPath(getZeroHome() + Constants.TMP_FOLDER_RELATIVE_PREFIX
				+ DateUtility.getCurrentTimeString());
	}

	/**
	 * Gets the zero home.
	 * 
	 * @return the zero home
	 */
	public String getZeroHome() {
		// Read on every call, not cached; when ZERO_HOME is unset this returns null, and the
		// string concatenations in callers then produce paths that begin with "null".
		return System.getenv("ZERO_HOME");
	}

	/**
	 * Delete tmp folder.
	 */
	private void deleteTmpFolder() {
		// In debug mode nothing is deleted, so the backup copies of the natives remain even after
		// a successful run.
		if (Debug.isEnable()) {
			Debug.log("The temp folder not deleted for debugging: "
					+ getTemporaryFolderPath());
			return;
		}
		// A failed delete is only logged as a warning; the method returns nothing, so callers
		// carry on either way.
		boolean deleteok = FileUtility.deleteDirectory(this
				.getTemporaryFolderPath());
		if (!deleteok) {
			LOGGER.log(Level.WARNING, "Updater.DeleteFileFailed",
					this.getTemporaryFolderPath());
		}
		Debug.log(this.getTemporaryFolderPath() + " has been deleted.");
	}

	/**
	 * Perform updating.
	 * 
	 * @return the int
	 */
	public int performUpdating() {

		// Holds the latest step's result; a nonzero value from executeCommand is returned
		// unchanged, while other failures map to ReturnCode constants.
		int rc = 0;
		// Set only when all three restores after a USS replacement failure succeed; it lets the
		// temp folder be deleted even though rc is nonzero.
		boolean restore_ok = false;

		Debug.log("************************************************");
		Debug.log("Step 1. Read the zerocics.config");
		Debug.log("************************************************");
		// Must run first because it sets dsLoadLibraryPath, from which every later data set name
		// is built.
		rc = this.readConfigFile();
		if (rc != 0) {
			this.restoreZrpAndZrh();
			return rc;
		}
		// The //'NAME' form makes ZFile and the z/OS cp command treat NAME as a fully qualified
		// MVS data set name rather than a USS path.
		String ds_load_string = "//'"
				+ getDsLoadLibraryPath() + "'";
		try {
			Debug.log("checking existence: " + ds_load_string);
			if (ZFile.exists(ds_load_string)) {
				// Opened read-only just to read the attributes that are logged and checked below.
				ZFile loadlib = new ZFile(ds_load_string, "r");
				Debug.log(this.getDsLoadLibraryPath() + ": "
						+ "getBlksize  " + loadlib.getBlksize());
				Debug.log(this.getDsLoadLibraryPath() + ": "
						+ "getDevice  " + loadlib.getDevice());
				Debug.log(this.getDsLoadLibraryPath() + ": "
						+ "getDsorg  " + loadlib.getDsorg());
				Debug.log(this.getDsLoadLibraryPath() + ": "
						+ "getLrecl  " + loadlib.getLrecl());
				Debug.log(this.getDsLoadLibraryPath() + ": "
						+ "getModeFlags  " + loadlib.getModeFlags());
				Debug.log(this.getDsLoadLibraryPath() + ": "
						+ "getOptions  " + loadlib.getOptions());
				Debug.log(this.getDsLoadLibraryPath() + ": "
						+ "getRecfm  " + loadlib.getRecfm());

				// Load modules need undefined-length records, so any other RECFM rejects the
				// library before anything has been copied.
				if (!loadlib.getRecfm().equals("U")) {
					LOGGER.log(
							Level.SEVERE,
							"Updater.LoadLibNotMatch",
							"The RECFM for " + this.getDsLoadLibraryPath()
									+ " should be U");
					rc = ReturnCode.RC_UPDATER_LOAD_LIB_IS_INVALID;
					this.restoreZrpAndZrh();
					return rc;
				}
				// 1029 is the DSORG reported for a PDSE
				if (loadlib.getDsorg() != 1029) {
					LOGGER.log(
							Level.SEVERE,
							"Updater.LoadLibNotMatch",
							"The DSORG for " + this.getDsLoadLibraryPath()
									+ " should be PDSE");
					rc = ReturnCode.RC_UPDATER_LOAD_LIB_IS_INVALID;
					this.restoreZrpAndZrh();
					return rc;
				}
			} else {

				Debug.log(this.getDsLoadLibraryPath()
						+ " does not exist, try to create one");
				LOGGER.log(Level.INFO, "Updater.TryToCreateLoadLib",
						this.getDsLoadLibraryPath());

				// The TSO command text is the first constant, then the data set name, then the
				// second constant, all in one argument after "tso".
				String[] create_cmd = {
						"tso",
						Constants.CREATE_LOAD_LIB_CMD_1
								+ this.getDsLoadLibraryPath()
								+ Constants.CREATE_LOAD_LIB_CMD_2 };
				ShellUtility shell = new ShellUtility();
				// The return value of executeCommand and the exit value from getExitValue are
				// checked separately: a nonzero return is passed back as is, while a nonzero exit
				// value maps to RC_UPDATER_CREATE_LOAD_LIB_FAILED.
				rc = shell.executeCommand(create_cmd);
				if (rc != 0) {
					// Each argument is quoted and followed by a space, only to build the log
					// message.
					StringBuffer buf = new StringBuffer();
					for (int j = 0; j < create_cmd.length; j++) {
						buf.append("\"" + create_cmd[j] + "\" ");
					}
					LOGGER.log(Level.SEVERE,
							"Updater.RunCreateLoadLibCmdFailed", new Object[] {
									this.getDsLoadLibraryPath(),
									buf.toString() });
					this.restoreZrpAndZrh();
					return rc;
				}
				if (shell.getExitValue() != 0) {
					StringBuffer buf = new StringBuffer();
					for (int j = 0; j < create_cmd.length; j++) {
						buf.append("\"" + create_cmd[j] + "\" ");
					}
					LOGGER.log(Level.SEVERE, "Updater.CreateLoadLibFailed",
							new Object[] { this.getDsLoadLibraryPath(),
									buf.toString(), shell.getExitValue(),
									shell.getStdoutString(),
									shell.getStderrString() });
					rc = ReturnCode.RC_UPDATER_CREATE_LOAD_LIB_FAILED;
					this.restoreZrpAndZrh();
					return rc;
				}
			}
		} catch (ZFileException e1) {
			// Any ZFile failure during the existence check or the attribute reads stops the run
			// before the temp folder exists.
			LOGGER.log(Level.SEVERE, "Updater.ExceptionCatched", e1);
			rc = ReturnCode.RC_UPDATER_LOAD_LIB_NOT_VALID;
			this.restoreZrpAndZrh();
			return rc;
		}

		Debug.log("************************************************");
		Debug.log("Step 2. Copy natives");
		Debug.log("************************************************");

		Debug.log("Now create tmp path: "
				+ this.getTemporaryFolderPath());
		// A fresh folder is required, so the name is regenerated while a folder with the current
		// name already exists.
		File tmpfolder = new File(this.getTemporaryFolderPath());
		int try_times = 0;
		// At most TRY_CREATE_TMP_TIMES retries, each sleeping TRY_CREATE_TMP_WAIT milliseconds
		// before building a new time-based name; if the name is still taken after the last try,
		// mkdirs below returns false and the run fails.
		while (try_times < Constants.TRY_CREATE_TMP_TIMES && tmpfolder.exists()) {
			try {
				Thread.sleep(Constants.TRY_CREATE_TMP_WAIT);
			} catch (InterruptedException e) {
				LOGGER.log(Level.SEVERE, "Updater.ExceptionCatched", e);
				// An interrupted wait is treated like a failed creation.
				this.restoreZrpAndZrh();
				return ReturnCode.RC_UPDATER_CREATE_TMP_FAILED;
			}
			this.setTemporaryFolderPath(getZeroHome() + Constants.TMP_FOLDER_RELATIVE_PREFIX
					+ DateUtility.getCurrentTimeString());
			tmpfolder = new File(this.getTemporaryFolderPath());
			try_times++;
		}

		// mkdirs also creates any missing parent folders under ZERO_HOME.
		if (!tmpfolder.mkdirs()) {
			Debug.log("Create tmp folder failed: " + tmpfolder);
			LOGGER.log(Level.SEVERE, "Updater.TmpCreationFailed", tmpfolder);
			this.restoreZrpAndZrh();
			return ReturnCode.RC_UPDATER_CREATE_TMP_FAILED;
		}

		// Only update mode has old natives to save; each member, named in upper case, is copied
		// out of the load library into the temp folder so that restoreNatives can copy it back.
		if (this.getUpdateMode() == UpdateMode.update) {
			for (int i = 0; i < Constants.ZERO_NATIVES_FILES.length; i++) {
				ShellUtility shell = new ShellUtility();
				String[] cmd = {
						"cp",
						"//'" + this.getDsLoadLibraryPath() + "("
								+ Constants.ZERO_NATIVES_FILES[i].toUpperCase()
								+ ")" + "'", this.getTemporaryFolderPath() };
				int exerc = shell.executeCommand(cmd);
				if (exerc != 0) {
					// A failed backup leaves the load library untouched, so only the temp folder
					// and the ZERO_HOME files are handled.
					this.deleteTmpFolder();
					this.restoreZrpAndZrh();
					return exerc;
				}
				if (shell.getExitValue() != 0) {
					LOGGER.log(Level.SEVERE, "Updater.ExecShellFailed",
							new Object[] { cmd, shell.getExitValue(),
									shell.getStdoutString(),
									shell.getStderrString() });
					this.deleteTmpFolder();
					this.restoreZrpAndZrh();
					return ReturnCode.RC_UPDATER_EXEC_SHELL_CMD_FAILD;
				}
			}
		}

		// Runs in both modes: each native file under the new module's natives folder is copied
		// into the load library as a member.
		for (int i = 0; i < Constants.ZERO_NATIVES_FILES.length; i++) {

			ShellUtility shell = new ShellUtility();
			String[] cmd = {
					"cp",
					this.getModuleCurrentVersionPath() + Constants.ZERO_NATIVES_RELATIVE_LOC
							+ Constants.FILE_SEP
							+ Constants.ZERO_NATIVES_FILES[i],
					"//'" + this.getDsLoadLibraryPath() + "'" };
			rc = shell.executeCommand(cmd);
			if (rc != 0) {
				// Earlier iterations may already have replaced members, so the saved ones are
				// copied back; the temp folder is deleted only if that restore returned 0,
				// otherwise it is kept with the backups.
				int restore_native_rc = this.restoreNatives();
				this.restoreZrpAndZrh();
				if (restore_native_rc == 0) {
					this.deleteTmpFolder();
				}
				return rc;
			}
			if (shell.getExitValue() != 0) {
				LOGGER.log(Level.SEVERE, "Updater.ExecShellFailed",
						new Object[] { cmd, shell.getExitValue(),
								shell.getStdoutString(),
								shell.getStderrString() });
				int restore_native_rc = this.restoreNatives();
				this.restoreZrpAndZrh();
				if (restore_native_rc == 0) {
					this.deleteTmpFolder();
				}
				return ReturnCode.RC_UPDATER_EXEC_SHELL_CMD_FAILD;
			}
		}

		Debug.log("************************************************");
		Debug.log("Step 3. Updating the USS files...");
		Debug.log("************************************************");

		// Takes the new module's updates folder, ZERO_HOME as the target, and the same temp folder
		// that holds the native backups.
		UssFileReplacer ussreplacer = new UssFileReplacer(
				this.getModuleCurrentVersionPath() + Constants.ZERO_UPDATES_RELATIVE_LOC, getZeroHome(),
				this.getTemporaryFolderPath());
		rc = ussreplacer.performReplacing();
		if (rc != 0) {
			// All three restores run whatever the others return, in this order: USS files,
			// natives, then the ZERO_HOME files.
			int restore_uss_rc = ussreplacer.performRestoring();
			int restore_native_rc = this.restoreNatives();
			int restore_zero = this.restoreZrpAndZrh();

			if (restore_native_rc != 0 || restore_uss_rc != 0
					|| restore_zero != 0) {
				LOGGER.log(Level.SEVERE, "Updater.RestoreFailed",
						this.getTemporaryFolderPath());
			} else {
				LOGGER.log(Level.WARNING, "Updater.RestoreSuccess");
				restore_ok = true;
			}
		}

		// On success, or on a failure that was fully rolled back, the temp folder is no longer
		// needed; in all other cases it is kept.
		if (rc == 0 || restore_ok) {
			this.deleteTmpFolder();
		}

		Debug.log("************************************************");
		Debug.log("Finished. RC = " + rc);
		Debug.log("************************************************");
		return rc;
	}

	/**
	 * Restore natives.
	 * 
	 * @return the int
	 */
	private int restoreNatives() {
		Debug.log("----------------------------------------");
		Debug.log("Start to restore the natives...");
		// Install mode saved no members, so there is nothing to copy back and 0 reports success.
		if (this.getUpdateMode() == UpdateMode.install) {
			Debug.log("It is install type, so skip this step.");
			Debug.log("----------------------------------------");
			return 0;
		}
		int rc = 0;
		// Keeps going after a failed copy so that as many members as possible come back; rc ends
		// as RC_UPDATER_RESTORE_FILE_FAILED if any copy failed, otherwise 0.
		for (int i = 0; i < Constants.ZERO_NATIVES_FILES.length; i++) {
			Debug.log("Restore " + Constants.ZERO_NATIVES_FILES[i]
					+ " from " + getTemporaryFolderPath() + " to "
					+ getDsLoadLibraryPath());
			ShellUtility shell = new ShellUtility();
			// The source is the file in the temp folder named exactly as in ZERO_NATIVES_FILES.
			String cmd[] = {
					"cp",
					getTemporaryFolderPath() + Constants.FILE_SEP
							+ Constants.ZERO_NATIVES_FILES[i],
					"//'" + getDsLoadLibraryPath() + "'" };
			int exerc = shell.executeCommand(cmd);
			if (exerc != 0 || shell.getExitValue() != 0) {
				StringBuffer buf = new StringBuffer();
				for (int j = 0; j < cmd.length; j++) {
					buf.append("\"" + cmd[j] + "\" ");
				}
				LOGGER.log(
						Level.SEVERE,
						"Updater.RestoreNativesFailed",
						new Object[] { Constants.ZERO_NATIVES_FILES[i],
								buf.toString(), shell.getExitValue(),
								shell.getStdoutString(), shell.getStderrString() });
				rc = ReturnCode.RC_UPDATER_RESTORE_FILE_FAILED;
			}
		}
		Debug.log("Restore the natives is finished");
		Debug.log("----------------------------------------");
		return rc;
	}

	/**
	 * Read config file.
	 * 
	 * @return the int
	 */
	public int readConfigFile() {

		// The config path is ZERO_HOME followed by a constant relative location.
		String configlocation = getZeroHome() + Constants.ZEROCICS_CONFIG_LOCATON;
		InputStream instream = null;
		InputStreamReader reader = null;
		try {
			Debug.log("Start to read zerocics.config...");
			File configFile = new File(configlocation);
			if (configFile.exists()) {
				instream = new FileInputStream(configFile);
				// ISO8859-1 maps each byte to one char, so the file length in bytes equals the
				// number of chars expected, which sizes the buffer below.
				reader = new InputStreamReader(instream, "ISO8859-1");
				long srclength = configFile.length();
				char buffer[] = new char[(int) srclength];
				int readlen = FileUtility.read(reader, buffer);
				// A short read is only logged; parsing continues on the chars actually read.
				if (readlen != srclength) {
					Debug.log("Read zerocics.config error. Read: " + readlen
							+ ", expected: " + srclength);
				}
				String str = new String(buffer, 0, readlen);
				Debug.log("The content of zerocics.config is as follows:");
				Debug.log(str);
				// Finds the first occurrence of the key with any number of spaces (not tabs)
				// around '=' and captures the run of non-whitespace after it, e.g.
				// "CICS_DS_LOAD_LIB =  MY.LOAD # x" yields "MY.LOAD".
				Pattern pattern = Pattern
						.compile("CICS_DS_LOAD_LIB *= *(\\S+)");
				Matcher matcher = pattern.matcher(str);

				if (matcher.find()) {

					String load_lib = matcher.group(1).trim();
					Debug.log("Read the CICS_DS_LOAD_LIB = " + load_lib);
					setDsLoadLibraryPath(load_lib);
				} else {
					LOGGER.log(Level.SEVERE, "Updater.DsLoadLibNotFound",
							configlocation);
					return ReturnCode.RC_UPDATER_LOAD_LIB_NOT_VALID;
				}
			} else {
				LOGGER.log(Level.SEVERE, "Updater.FileNotFound", configlocation);
				return ReturnCode.RC_UPDATER_CONFIG_NOT_FOUND;
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Updater.ExceptionCatched", e);
			return 0;
		} finally {
			// The reader is closed before its stream, and each close is guarded because an
			// exception may come before either was opened.
			try {
				if (reader != null) {
					reader.close();
				}
				if (instream != null) {
					instream.close();
				}
			} catch (IOException e) {
				LOGGER.log(Level.SEVERE, "Updater.ExceptionCatched", e);
			}
		}
		return 0;
	}

	/**
	 * Restore the resolved.properties and resolve.history.
	 * 
	 * @return the int
	 */
	public int restoreZrpAndZrh() {

		// Install mode has no previous version to point back to, so neither file is rewritten.
		if (this.getUpdateMode() == UpdateMode.install) {
			return 0;
		}
		int rc = 0;
		// Both file paths are ZERO_HOME plus a constant relative location.
		String zrp = getZeroHome() + Constants.ZRP_LOCATION;
		String zrh = getZeroHome() + Constants.ZRH_LOCATION;
		File zrpFile = new File(zrp);
		File zrhFile = new File(zrh);

		// A missing file is only warned about here; opening it below then throws, and the method
		// returns RC_UPDATER_RESTORE_FILE_FAILED.
		if (!zrpFile.exists()) {
			LOGGER.log(Level.WARNING, "Updater.FileNotFound",
					zrpFile.getAbsolutePath());
		}
		if (!zrhFile.exists()) {
			LOGGER.log(Level.WARNING, "Updater.FileNotFound",
					zrhFile.getAbsolutePath());
		}
		InputStream zrpinstream = null;
		OutputStream zrpoutstream = null;
		InputStreamReader zrpreader = null;
		OutputStreamWriter zrpwriter = null;
		try {
			Debug.log("Start to restore the ZRP: "
					+ zrpFile.getAbsolutePath());
			// Reverses the module path entry: with current path /m/new and last path /m/old, every
			// "NATIVE_MODULE_NAME=/m/new" becomes "NATIVE_MODULE_NAME=/m/old".
			String oldstring = Constants.NATIVE_MODULE_NAME + "="
					+ this.getModuleCurrentVersionPath();
			String newstring = Constants.NATIVE_MODULE_NAME + "="
					+ this.getModuleLastVersionPath();
			Debug.log("Replace: " + oldstring);
			Debug.log("To: " + newstring);

			// The whole file is read and closed before it is reopened for writing, because
			// FileOutputStream truncates the file when it opens it.
			zrpinstream = new FileInputStream(zrpFile);
			zrpreader = new InputStreamReader(zrpinstream, "ISO8859-1");
			long srclength = zrpFile.length();
			char buffer[] = new char[(int) srclength];
			int readlen = FileUtility.read(zrpreader, buffer);
			if (srclength != readlen) {
				LOGGER.log(Level.SEVERE, "Updater.ReadFileError", "Read "
						+ zrpFile.getAbsolutePath() + " failed");
			}
			zrpreader.close();
			zrpinstream.close();
			String str = new String(buffer, 0, readlen);
			Debug.log("Before replace:");
			Debug.log(str);
			str = str.replace(oldstring, newstring);
			Debug.log("After replace:");
			Debug.log(str);
			// If nothing matched, the unchanged text is written back.
			zrpoutstream = new FileOutputStream(zrpFile);
			zrpwriter = new OutputStreamWriter(zrpoutstream, "ISO8859-1");
			zrpwriter.write(str);
			Debug.log("The ZRP: " + zrpFile.getAbsolutePath()
					+ " is restored.");
			zrpwriter.close();
			zrpoutstream.close();
		} catch (Exception e) {
			// A failure here sets rc but does not stop the history file from being handled next.
			LOGGER.log(Level.SEVERE, "Updater.ExceptionCatched", e);
			rc = ReturnCode.RC_UPDATER_RESTORE_FILE_FAILED;
		} finally {
			try {
				if (zrpwriter != null) {
					zrpwriter.close();
				}
				if (zrpreader != null) {
					zrpreader.close();
				}
				if (zrpoutstream != null) {
					zrpoutstream.close();
				}
				if (zrpinstream != null) {
					zrpinstream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		InputStream zrhinstream = null;
		OutputStream zrhoutstream = null;
		InputStreamReader zrhreader = null;
		OutputStreamWriter zrhwriter = null;

		try {
			Debug.log("Start to restore the zrh: "
					+ zrhFile.getAbsolutePath());
			// History entries are matched as name-version: with current 2.0 and last 1.9, every
			// "NATIVE_MODULE_NAME-2.0" becomes "NATIVE_MODULE_NAME-1.9".
			String oldstring = Constants.NATIVE_MODULE_NAME + "-" + this.getModuleCurrentVersion();
			String newstring = Constants.NATIVE_MODULE_NAME + "-" + this.getModuleLastVersion();
			Debug.log("Replace: " + oldstring);
			Debug.log("To: " + newstring);

			zrhinstream = new FileInputStream(zrhFile);
			zrhreader = new InputStreamReader(zrhinstream, "ISO8859-1");
			long srclength = zrhFile.length();
			char buffer[] = new char[(int) srclength];
			int readlen = FileUtility.read(zrhreader, buffer);
			if (srclength != readlen) {
				LOGGER.log(Level.SEVERE, "Updater.ReadFileError", "Read "
						+ zrhFile.getAbsolutePath() + " failed");
			}
			zrhreader.close();
			zrhinstream.close();
			String str = new String(buffer, 0, readlen);
			Debug.log("Before replace:");
			Debug.log(str);
			str = str.replace(oldstring, newstring);
			Debug.log("After replace:");
			Debug.log(str);
			zrhoutstream = new FileOutputStream(zrhFile);
			zrhwriter = new OutputStreamWriter(zrhoutstream, "ISO8859-1");
			zrhwriter.write(str);
			Debug.log("The zrh: " + zrhFile.getAbsolutePath()
					+ " is restored.");
			zrhwriter.close();
			zrhoutstream.close();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Updater.ExceptionCatched", e);
			rc = ReturnCode.RC_UPDATER_RESTORE_FILE_FAILED;
		} finally {
			try {
				if (zrhwriter != null) {
					zrhwriter.close();
				}
				if (zrhreader != null) {
					zrhreader.close();
				}
				if (zrhoutstream != null) {
					zrhoutstream.close();
				}
				if (zrhinstream != null) {
					zrhinstream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// 0 only if both files were rewritten without an exception.
		return rc;
	}

	/**
	 * Gets the ds load library path.
	 * 
	 * @return the ds load library path
	 */
	public String getDsLoadLibraryPath() {
		return dsLoadLibraryPath;
	}

	/**
	 * Sets the ds load library path.
	 * 
	 * @param dsLoadLibraryPath
	 *            the new ds load library path
	 */
	public void setDsLoadLibraryPath(String dsLoadLibraryPath) {
		// Set by readConfigFile; every data set name used in performUpdating and restoreNatives is
		// built from this value.
		this.dsLoadLibraryPath = dsLoadLibraryPath;
	}

	/**
	 * Gets the update mode.
	 * 
	 * @return the update mode
	 */
	public UpdateMode getUpdateMode() {
		return updateMode;
	}

	/**
	 * Sets the update mode.
	 * 
	 * @param mode
	 *            the new update mode
	 */
	public void setUpdateMode(UpdateMode mode) {
		// Fixed by the constructor; restoreNatives and restoreZrpAndZrh check it to decide whether
		// there is anything to undo.
		this.updateMode = mode;
	}

	/**
	 * Gets the temporary folder path.
	 * 
	 * @return the temporary folder path
	 */
	public String getTemporaryFolderPath() {
		return temporaryFolderPath;
	}

	/**
	 * Sets the temporary folder path.
	 * 
	 * @param temporaryFolderPath
	 *            the new temporary folder path
	 */
	public void setTemporaryFolderPath(String temporaryFolderPath) {
		// performUpdating changes this when the first name is already taken; the backup, the
		// restore, the USS replacer and the deletion all use the value current at that moment.
		this.temporaryFolderPath = temporaryFolderPath;
	}

	/**
	 * Gets the module current version.
	 * 
	 * @return the module current version
	 */
	public String getModuleCurrentVersion() {
		return moduleCurrentVersion;
	}

	/**
	 * Sets the module current version.
	 * 
	 * @param moduleCurrentVersion
	 *            the new module current version
	 */
	public void setModuleCurrentVersion(String moduleCurrentVersion) {
		this.moduleCurrentVersion = moduleCurrentVersion;
	}

	/**
	 * Gets the module current version path.
	 * 
	 * @return the module current version path
	 */
	public String getModuleCurrentVersionPath() {
		return moduleCurrentVersionPath;
	}

	/**
	 * Sets the module current version path.
	 * 
	 * @param moduleCurrentVersionPath
	 *            the new module current version path
	 */
	public void setModuleCurrentVersionPath(String moduleCurrentVersionPath) {
		// Root of the new module: the natives and updates folders are resolved under it, and it is
		// the value replaced in the ZRP file when restoring.
		this.moduleCurrentVersionPath = moduleCurrentVersionPath;
	}

	/**
	 * Gets the module last version.
	 * 
	 * @return the module last version
	 */
	public String getModuleLastVersion() {
		return moduleLastVersion;
	}

	/**
	 * Sets the module last version.
	 * 
	 * @param moduleLastVersion
	 *            the new module last version
	 */
	public void setModuleLastVersion(String moduleLastVersion) {
		this.moduleLastVersion = moduleLastVersion;
	}

	/**
	 * Gets the module last version path.
	 * 
	 * @return the module last version path
	 */
	public String getModuleLastVersionPath() {
		return moduleLastVersionPath;
	}

	/**
	 * Sets the module last version path.
	 * 
	 * @param moduleLastVersionPath
	 *            the new module last version path
	 */
	public void setModuleLastVersionPath(String moduleLastVersionPath) {
		// In install mode this is never called, and restoreZrpAndZrh returns before reading the
		// field.
		this.moduleLastVersionPath = moduleLastVersionPath;
	}

}
