/*
 * Lists the updater's integer result codes, with zero for success and each failure a distinct
 * value from 601 to 615.
 */
package zero.cics.updater;

/**
 * This is the return code definitions about Zero Updater.
 */
public class ReturnCode {
     /**
      * Zero is the only success value, so callers can test any nonzero code as a failure.
      */
     public static final int RC_UPDATER_OK                          = 0;
     public static final int RC_UPDATER_ZERO_HOME_NOT_FOUND         = 601;
     public static final int RC_UPDATER_INVALID_PARAMETER           = 602;
     public static final int RC_UPDATER_CONFIG_NOT_FOUND            = 603;
     public static final int RC_UPDATER_READ_ZRP_ERROR              = 604;
     public static final int RC_UPDATER_READ_ZRH_ERROR              = 605;
     /**
      * This code (606) and LOAD_LIB_IS_INVALID (613) have near-identical names but different
      * values, so check which one a caller expects.
      */
     public static final int RC_UPDATER_LOAD_LIB_NOT_VALID          = 606;
     public static final int RC_UPDATER_CREATE_SHELL_CMD_FAILD      = 607;
     public static final int RC_UPDATER_EXEC_SHELL_CMD_FAILD        = 608;
     public static final int RC_UPDATER_CREATE_TMP_FAILED           = 609;
     public static final int RC_UPDATER_COPY_FILE_FAILED            = 610;
     public static final int RC_UPDATER_RESTORE_FILE_FAILED         = 611;
     public static final int RC_UPDATER_CREATE_LOAD_LIB_FAILED      = 612;
     public static final int RC_UPDATER_LOAD_LIB_IS_INVALID         = 613;
     public static final int RC_UPDATER_LOCK_FILE_IS_LOCKED         = 614;
     /**
      * Reported when an exception is caught, as distinct from the specific failure codes above.
      */
     public static final int RC_UPDATER_EXCEPTION_CATCHED           = 615;

}
