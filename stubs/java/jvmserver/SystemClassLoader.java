/*
 * Part of the CICS JVM server stand-in (see JvmServer): CICS JVM servers ran
 * with a URLClassLoader as the system class loader, which
 * JvmserverInit.addUrlsToSystemClassLoader adds the class path extensions to.
 * Named by -Djava.system.class.loader, it loads the class path itself, with the
 * platform class loader as its parent.
 */
package jvmserver;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

public class SystemClassLoader extends URLClassLoader {

    static {
        registerAsParallelCapable();
    }

    public SystemClassLoader(ClassLoader applicationClassLoader) throws MalformedURLException {
        // The JVM passes its application class loader here, but it is ignored and the platform
        // class loader becomes the parent instead.
        super(classPath(), ClassLoader.getPlatformClassLoader());
    }

    private static URL[] classPath() throws MalformedURLException {
        List<URL> urls = new ArrayList<URL>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(new File(entry).toURI().toURL());
        }
        return urls.toArray(new URL[0]);
    }
}
