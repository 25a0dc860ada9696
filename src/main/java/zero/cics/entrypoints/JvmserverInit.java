/*
 * Prepares the JVM server. main joins the numbered class path extension properties into one path
 * and appends each entry to the system class loader by reflectively calling URLClassLoader.addURL.
 * It then sets the umask and installs CicsSecurityManager last. split and log are helpers used
 * along this path.
 */
package zero.cics.entrypoints;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import zero.cics.CicsSecurityManager;

@SuppressWarnings({"StaticMethodOnlyUsedInOneClass","UtilityClass","PublicConstructor"})
public class JvmserverInit {

    private static final int UMASK_OWNER_RW_GROUP_RW = 6;
	private static final NativeUtils nativeUtils;

	static {
		nativeUtils = new NativeUtils();
	}

	/**
	 * Adds the class path extensions given by the numbered "zero.cics.class.path.ext" properties to the
	 * system class loader, sets the umask and installs the CICS security manager.
	 */
	public static void main(String[] args) {

		String fullClassPath = null;

		// SETUP CLASSPATH EXTENSIONS
		int count = 0;
		// Reads zero.cics.class.path.ext1, ext2 and so on, stopping at the first missing number.
		// If ext1 and ext3 are set but ext2 is not, ext3 is never read.
		while (true) {
			count++;
			String propName = "zero.cics.class.path.ext".concat(Integer.toString(count));
			String classPath = System.getProperty(propName);
			if (null == classPath) {
				break;
			}
			fullClassPath = fullClassPath == null ? classPath :
							fullClassPath.concat(File.pathSeparator).concat(classPath);
		}
		
		// fullClassPath stays null when ext1 is unset. split then returns an empty list, so
		// nothing is added.
		addUrlsToSystemClassLoader(fullClassPath);
		
		nativeUtils.setUmask(UMASK_OWNER_RW_GROUP_RW);

		SecurityManager securityManager = new CicsSecurityManager();
		System.setSecurityManager(securityManager);
		
	}

    /**
     * Adds to the system classpath the URLs of classpath.
     * 
     * It is a hack, as it depends on the internals of the system classloader implementation.
     */
    public static void addUrlsToSystemClassLoader(String classPath) {
        final ClassLoader cl = ClassLoader.getSystemClassLoader();
        final String addUrl = "addURL";
        // When the system class loader is not a URLClassLoader this throws, so main ends before
        // the umask and security manager are set.
        if (cl instanceof URLClassLoader) {
            try {
                Class<?> clazz = URLClassLoader.class;
                Class<?>[] parameterTypes = new Class<?>[] { URL.class };
                Method addUrlMethod = clazz.getDeclaredMethod(addUrl, parameterTypes);
                addUrlMethod.setAccessible(true);
                List<String> parts = split(classPath, File.pathSeparator);
                for (String part : parts) {
                    // Each entry is added on its own; a failure is reported to stderr and the
                    // remaining entries are still tried.
                    try {
                        Object[] arguments = new Object[] { new File(part).toURI().toURL() };
                        addUrlMethod.invoke(cl, arguments);
                    } catch (Exception e) {
                        log("JvmserverInit failed to add  [" + part + "] from [" + classPath + "] to classloader: " + e);
                        e.printStackTrace();
                    }
                }
            } catch (NoSuchMethodException e) {
                log("JvmserverInit failed to invoke classloader addurl method [" + cl + "]:");
                e.printStackTrace();
            }
        } else {
            throw new RuntimeException("");
        }
    }

    // Splits on each literal occurrence of separator, keeping empty segments but dropping a
    // trailing one: "a::b:" with ":" gives [a, "", b]. Null text gives an empty list.
    public static List<String> split(String text, String separator) {
        List<String> result = new ArrayList<String>();
        String rest = text;
        while (true) {
            if (rest == null) break;
            int index = rest.indexOf(separator);
            if (index == -1) {
                result.add(rest);
                rest = null;
            } else {
                result.add(rest.substring(0, index));
                if (rest.length() > index + separator.length()) {
                    rest = rest.substring(index + separator.length());
                } else {
                    rest = null;
                }
            }
        }
        return result;
    }

    public static void log(String message) {
        System.err.println(message);
    }

}
