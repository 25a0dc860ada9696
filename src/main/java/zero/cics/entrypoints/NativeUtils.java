/*
 * Loads the native library "zcli" when the class is initialized and exposes its native call that
 * sets the process umask.
 */
package zero.cics.entrypoints;

public class NativeUtils {
    static {
        System.loadLibrary("zcli");
    }

    public native int setUmask(int umask);
}
