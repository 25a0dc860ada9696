/*
 * Stand-in for the zero CLI's zero.cli.tasks.Bootstrap: the hosts of a module
 * group are the comma-separated list "<group>.hosts" of
 * ZERO_HOME/config/bootstrap.properties.
 */
package zero.cli.tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class Bootstrap {

    public static List<String> getModuleGroupHost(File zeroHome, String group) throws IOException {
        List<String> hosts = new ArrayList<String>();
        File file = new File(zeroHome, "config" + File.separator + "bootstrap.properties");
        if (file.exists()) {
            Properties bootstrap = new Properties();
            try (InputStream in = new FileInputStream(file)) {
                bootstrap.load(in);
            }
            for (String host : bootstrap.getProperty(group + ".hosts", "").split(",")) {
                if (!host.trim().isEmpty()) {
                    hosts.add(host.trim());
                }
            }
        }
        return hosts;
    }
}
