/*
 * Validates the environment and arguments for an update run, then performs the update under a file
 * lock and exits with a numeric return code. main reads the DEBUG switch and requires ZERO_HOME.
 * It also requires the resolved properties and history files under ZERO_HOME, and the native
 * module path named in the properties, before parsing up to four key=value arguments. Each failed
 * check calls exitWithReturnCode at once. Otherwise it takes the update lock, runs
 * Updater.performUpdating, releases and deletes the lock, and creates the need-update flag before
 * the final exit.
 */
package zero.cics.updater;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.cics.entrypoints.NativeUtils;

/**
 * This Main.java is the start class for Zero Updater.
 */
public class Main {

	private static Logger LOGGER = UpdateLogger.getInstance();

	/**
	 * Passed to nativeUtils.setUmask right after ZERO_HOME is validated, before the lock file or
	 * the need-update flag is created.
	 */
	private static final int UMASK_OWNER_RW_GROUP_RW = 6;
	
	private static final NativeUtils nativeUtils = new NativeUtils();
    
    public static void main(String[] args) {
    	
        Updater updater = null;
		String cur_module_path = "";
        int rc = 0;
        /**
		 * First check if the debug is enabled.
		 */
		String debug = System.getenv("DEBUG");
		// DEBUG is compared after trimming and lower-casing, so " ON " or "Yes" enable debug
		// logging. An unset variable or any other value, such as "true" or "1", leaves it
		// disabled.
		if (debug == null) {
			Debug.enable(false);
		} else if (debug.trim().toLowerCase().equals("on")
				|| debug.trim().toLowerCase().equals("yes")) {
			Debug.enable(true);
		} else {
			Debug.enable(false);
		}
        
        Debug.log("Print the args:");
        for (int i = 0; i < args.length; i++) {
        	Debug.log("args["+i+"]: " + args[i]);
		}

		/**
		 * Check if the environment has the ZERO_HOME
		 */		
		String zero_home = System.getenv("ZERO_HOME");
		if ((zero_home == null) || zero_home.trim().equals("")) {
			LOGGER.log(Level.SEVERE, "Updater.ZeroHomeNotFound");
			rc = ReturnCode.RC_UPDATER_ZERO_HOME_NOT_FOUND;
			exitWithReturnCode(rc);
			return;
		}
		
		/**
		 * Set the umask for new file created
		 */
		nativeUtils.setUmask(UMASK_OWNER_RW_GROUP_RW);
		
		/**
		 * Try to find the resolved.properties
		 */
		File zrp = new File(zero_home + Constants.ZRP_LOCATION);
		Debug.log("checking " + zrp.getAbsolutePath());
		if (!zrp.exists()) {
			LOGGER.log(Level.SEVERE, "Updater.FileNotFound", zrp.getAbsolutePath());
			rc = ReturnCode.RC_UPDATER_READ_ZRP_ERROR;
			exitWithReturnCode(rc);
			return;
		}
        
        /**
		 * Try to find the resolved.history
		 */
		File zrh = new File(zero_home + Constants.ZRH_LOCATION);
		Debug.log("Checking " + zrh.getAbsolutePath());
		if (!zrh.exists()) {
			LOGGER.log(Level.SEVERE, "Updater.FileNotFound", zrh.getAbsolutePath());
			rc = ReturnCode.RC_UPDATER_READ_ZRH_ERROR;
			exitWithReturnCode(rc);
			return;
		}
		
		/**
		 * Now read the natives module path from resolved.properties
		 */
		Properties zrp_prop=FileUtility.readProperties(zrp);
		// readProperties returns null when the file cannot be opened or parsed, and that case is
		// reported with the same code as a missing file.
		if (zrp_prop == null) {
			LOGGER.log(Level.SEVERE, "Updater.ReadFileError", zrp.getAbsolutePath());
			rc = ReturnCode.RC_UPDATER_READ_ZRP_ERROR;
			exitWithReturnCode(rc);
			return;
		}
		Debug.log("Now reading " + zrp.getAbsolutePath());
		// The module path comes from the properties file, not from the arguments. A missing key
		// gives null and stops here, while a path that does not exist is caught by the check
		// below.
		cur_module_path = zrp_prop.getProperty(Constants.NATIVE_MODULE_NAME);
		if (cur_module_path == null){
			LOGGER.log(Level.SEVERE, "Updater.ReadFileError", Constants.NATIVE_MODULE_NAME+" not found in "+zrp.getAbsolutePath());
			rc = ReturnCode.RC_UPDATER_READ_ZRP_ERROR;
			exitWithReturnCode(rc);
			return;
		}else{
			Debug.log("The "+ Constants.NATIVE_MODULE_NAME + " path is:" + cur_module_path );
		}
		if (!FileUtility.checkExist(cur_module_path)) {
			LOGGER.log(Level.SEVERE, "Updater.WrongParameter", Messages.getString("Main.WrongParameter5"));
			rc = ReturnCode.RC_UPDATER_INVALID_PARAMETER;
			exitWithReturnCode(rc);
			return;
		}
        
		//Check the parameter number
		if (args.length > 4) {
			// The four recognised keys are mode, current-version, last-version and
			// last-module-path. More than four arguments are refused even when some are repeated
			// or unrecognised.
			LOGGER.log(Level.SEVERE, "Updater.WrongParameter", Messages.getString("Main.WrongParameter0"));
			rc = ReturnCode.RC_UPDATER_INVALID_PARAMETER;
			exitWithReturnCode(rc);
			return;
		}
		
		/**
		 * Setup default values
		 */
		String current_version = "";
		String last_version = "";
		String mode = "";
		String last_module_path = "";
		

		
		// Each argument is trimmed and matched by its key prefix; unknown arguments are ignored
		// and a repeated key keeps its last value. For example, "mode=" alone matches no pattern
		// because the value needs at least one non-space character, so mode stays empty and is
		// rejected below.
		for(int i = 0; i < args.length; i++){
			if (args[i].trim().matches("mode=\\S+")){
				mode = args[i].trim().substring("mode=".length());
				// matches needs the whole value to equal install or update, so "mode=updates" or
				// "mode=Update" is rejected.
				if (!mode.matches("(install)|(update)")) {
					LOGGER.log(Level.SEVERE, "Updater.WrongParameter", Messages.getString("Main.WrongParameter1"));
					rc = ReturnCode.RC_UPDATER_INVALID_PARAMETER;
					exitWithReturnCode(rc);
					return;
				}
			}else if (args[i].trim().matches("current-version=\\S+")){
				current_version = args[i].trim().substring("current-version=".length());
			}else if (args[i].trim().matches("last-version=\\S+")){
				last_version = args[i].trim().substring("last-version=".length());
			}else if (args[i].trim().matches("last-module-path=.*")){
				// Unlike the other keys, an empty value is accepted here and leaves
				// last_module_path empty, which update mode then rejects.
				last_module_path = args[i].trim().substring("last-module-path=".length());
			}
		}
		if (mode.equals("")) {
			LOGGER.log(Level.SEVERE, "Updater.WrongParameter", Messages.getString("Main.WrongParameter2"));
			rc = ReturnCode.RC_UPDATER_INVALID_PARAMETER;
			exitWithReturnCode(rc);
			return;
		}
		if (current_version.equals("")) {
			LOGGER.log(Level.SEVERE, "Updater.WrongParameter", Messages.getString("Main.WrongParameter3"));
			rc = ReturnCode.RC_UPDATER_INVALID_PARAMETER;
			exitWithReturnCode(rc);
			return;
		}
		// Update mode needs last_version and an existing last_module_path; in install mode they
		// are passed on as empty strings when not given.
		if(mode.equals("update") && last_version.equals("") ){
			LOGGER.log(Level.SEVERE, "Updater.WrongParameter", Messages.getString("Main.WrongParameter4"));
			rc = ReturnCode.RC_UPDATER_INVALID_PARAMETER;
			exitWithReturnCode(rc);
			return;
		}
		if(mode.equals("update")){
			if ( last_module_path.equals("")) {
			    LOGGER.log(Level.SEVERE, "Updater.WrongParameter", Messages.getString("Main.WrongParameter6"));
				rc = ReturnCode.RC_UPDATER_INVALID_PARAMETER;
				exitWithReturnCode(rc);
				return;
			}
			if (!FileUtility.checkExist(last_module_path)) {
				LOGGER.log(Level.SEVERE, "Updater.WrongParameter", Messages.getString("Main.WrongParameter5"));
				rc = ReturnCode.RC_UPDATER_INVALID_PARAMETER;
				exitWithReturnCode(rc);
				return;
			}
		}
		
		
		Debug.log("current_version: "+ current_version);
		Debug.log("last_version: "+ last_version);
		Debug.log("mode: "+ mode);
		Debug.log("last-module-path: "+ last_module_path);
		
		
		Debug.log("==================================================");
        Debug.log("The zero.cics.updater.Updater is started...");
        Debug.log("The ZERO_HOME is: " + zero_home);
        Debug.log("Print the args...");
        for (int i = 0; i < args.length; i++) {
        	Debug.log("args["+i+"]: " + args[i]);
		}
        
        /**
         * First check if current user can get the lock of update.
         */
        String lockfilepath = zero_home + Constants.UPDATE_LOCKER_FILE_PATH;
        File lockfile = null;
        FileChannel lockfilechannel = null;
        FileLock locker = null;
        try{
        	// Opening with mode "rw" creates the lock file if it is absent. Its exclusive lock
        	// keeps two updater processes using the same ZERO_HOME from running performUpdating at
        	// the same time.
        	lockfile = new File(lockfilepath);
        	lockfilechannel = new RandomAccessFile(lockfile, "rw").getChannel();
        	try{
        		Debug.log("Trying to lock the file: " + lockfile.getAbsolutePath());
        		// tryLock does not wait. It returns null when another process holds the lock, and
        		// it throws OverlappingFileLockException when this JVM already holds an
        		// overlapping lock; both cases give the locked return code.
        		locker = lockfilechannel.tryLock();
        		if (locker != null) {
        			//Success lock.
        			Debug.log("Got the lock and will perform the updating...");
        			updater = new Updater(current_version, last_version ,cur_module_path, last_module_path,mode);
        			rc = updater.performUpdating();
        			if (rc == 0) {
						LOGGER.log(Level.INFO, "Updater.UpdateSuccess",current_version);
					}else{
						LOGGER.log(Level.SEVERE, "Updater.UpdateFailed",rc);
					}
        		}else{
        			//get lock fail: someone already got the lock
        			LOGGER.log(Level.SEVERE, "Updater.LockFileIsLocked",lockfilepath);
        			rc = ReturnCode.RC_UPDATER_LOCK_FILE_IS_LOCKED;
        		}
        	}catch(OverlappingFileLockException e){
        		//get lock fail: someone already got the lock
        		LOGGER.log(Level.SEVERE, "Updater.LockFileIsLocked",lockfilepath);
        		rc = ReturnCode.RC_UPDATER_LOCK_FILE_IS_LOCKED;
        	}
        }catch(Exception e){
        	// Any other failure, such as being unable to open the lock file, lands here and skips
        	// the update.
        	LOGGER.log(Level.SEVERE, "Updater.ExceptionCatched", e);
        	rc = ReturnCode.RC_UPDATER_EXCEPTION_CATCHED;
        }finally{
        	try {
        		if (locker != null) {
        			locker.release();
        		}
        		if (lockfilechannel != null) {
        			lockfilechannel.close();
        		}
        		// The lock file is deleted only when this run obtained the lock, so a refused run
        		// never removes the file another updater is holding. The lock is released and the
        		// channel is closed before the delete.
        		if (locker != null) {
        			boolean delete_ret = lockfile.delete();
        			if(!delete_ret){
        				LOGGER.log(Level.INFO, "Updater.LockFileNotDeleted", lockfile.getAbsolutePath());
        			}
        		}				
			} catch (IOException e) {
				LOGGER.log(Level.SEVERE, "Updater.ExceptionCatched", e);
			}
        }
        
        Debug.log("The Updater is about to exit...");
        /**
		 * Create the needup flag if it is not created.
		 */
		File needupfile = new File(zero_home + Constants.NEED_UPDATE_FLAG_PATH);
		Debug.log("Mark the update flag: "+needupfile.getAbsolutePath());
		try {
			// The flag is created after the lock is gone, whether the update succeeded, failed or
			// was refused the lock. An existing flag is left alone, and a failure to create it is
			// only logged and does not change rc.
			if (!needupfile.exists()) {
				if (!needupfile.createNewFile()) {
					LOGGER.log(Level.SEVERE, "Updater.CreateFileFailed", needupfile.getAbsolutePath());
				}
				Debug.log("The needup file is created: " + needupfile.getAbsolutePath());
			}else{
				Debug.log("File exist:" + needupfile.getAbsolutePath());
			}
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, "Updater.ExceptionCatched", e);
		}
		Debug.log("==================================================");
        exitWithReturnCode(rc);
    }
    
    /**
     * 返回不同的rc. 当rc不为0的时候，将输出log。
     * @param rc
     */
	public static void exitWithReturnCode(int rc) {
		if (rc == 0) {
            System.exit(0);
        }else{
            LOGGER.log(Level.SEVERE, "Updater.ExitWithReturnCode", rc);          
            System.exit(rc);
        }
	}

}
