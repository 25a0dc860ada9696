/*
 * Holds the fixed paths, file names, retry limits and command text shared across the updater, with
 * path constants written as relative suffixes that start with "/".
 */
package zero.cics.updater;

/**
 * This Constants.java is the constants definitions
 * used for Zero Updater.
 * In this class there are:
 * 1) Default config locations
 *    --> zerocics.config
 * 2) Zero natives module directory relative location
 */
public class Constants {
	/**
	 * Both separators are read from system properties once, when the class loads, so they follow
	 * the platform the updater runs on.
	 */
	public static final String LINE_SEP = System.getProperty("line.separator");
	public static final String FILE_SEP = System.getProperty("file.separator");
	public static final String ZEROCICS_CONFIG_LOCATON = "/config/zerocics.config";
	public static final String ZERO_NATIVES_RELATIVE_LOC = "/natives";
	public static final String ZERO_UPDATES_RELATIVE_LOC = "/updates";
	/**
	 * Five native module file names, in a fixed order.
	 */
	public static final String[] ZERO_NATIVES_FILES = { "zeroserv", "zerolife" , "zeroinqj" , "zeroquie" , "zeroupdt" };
	public static final String UPDATE_LOCKER_FILE_PATH = "/update.lock";
	public static final String NATIVE_MODULE_PATH__ = "/zero-repository/stable/expanded/zero/";
	public static final String NATIVE_MODULE_NAME = "zero.cics.natives";
	public static final String TMP_FOLDER_RELATIVE_PREFIX = "/.tmp-";
	public static final String ZRH_LOCATION = "/.zero/shared/resolve.history";
	public static final String ZRP_LOCATION = "/.zero/private/resolved.properties";
	/**
	 * Retry count and wait value for creating a temporary folder; the wait's unit is set by
	 * whoever uses it.
	 */
	public static final int TRY_CREATE_TMP_TIMES = 5;
	public static final int TRY_CREATE_TMP_WAIT = 100;
	/**
	 * CMD_1, then a data set name, then CMD_2 forms one TSO ALLOC command, because CMD_2 closes
	 * the quote and parenthesis that CMD_1 leaves open.
	 */
	public static final String CREATE_LOAD_LIB_CMD_1 = "ALLOC DA('";
	public static final String CREATE_LOAD_LIB_CMD_2 = "') DSORG(PO) RECFM(u)  DSNTYPE(LIBRARY) BLKSIZE(6144) TRACK SPACE(200,200) DIR(10)";
	public static final String NEED_UPDATE_FLAG_PATH = "/.needup";
}
