package zero.cics;

public class CicsUtil {

    /**
     * @return true when the code runs inside a CICS JVMSERVER, which gives
     *         every JVM it runs the zero.cics.jvmserver.id property
     */
    public static boolean inCics() {
        return System.getProperty("zero.cics.jvmserver.id") != null;
    }
}
