/*
 * Stand-in for the zero CLI's zero.cli.tasks.Repository: where the modules of
 * ZERO_HOME are kept.
 *   ZERO_HOME/zero-repository/<group>/modules/   the module group's local Ivy repository
 *   ZERO_HOME/zero-repository/<group>/expanded/  the resolved modules, expanded
 *   <app home>/.zero/private/repository/         a private repository, with the same layout as modules/
 * The module group is the one that the resolve history names, else "stable".
 */
package zero.cli.tasks;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import zero.cli.tasks.repo.management.ZeroHistory;

public class Repository {

    private static final String DEFAULT_MODULE_GROUP = "stable";

    private final File zeroHome;
    private final File appHome;
    private Map<String, String> ivyBootstrap = Collections.emptyMap();
    private boolean filtered;

    public Repository(File zeroHome, File appHome) {
        this.zeroHome = zeroHome;
        this.appHome = appHome;
    }

    public File getZerohome() {
        return zeroHome;
    }

    public File getAppHome() {
        return appHome;
    }

    public File getRepoRoot() {
        return new File(zeroHome, "zero-repository");
    }

    public String getModuleGroup() throws IOException {
        String group = new ZeroHistory(ZeroHistory.getResolvedHistory(appHome)).getModuleGroup();
        return group == null ? DEFAULT_MODULE_GROUP : group;
    }

    public File getModuleGroupDir(String group) {
        return new File(getRepoRoot(), group);
    }

    public File getPrivateRepository() {
        return new File(appHome, ".zero" + File.separator + "private" + File.separator + "repository");
    }

    /** The Ivy variables of the resolve: zero.remote.resolver and zero.repo.host. */
    public void setIvyBootstrap(Map<String, String> ivyBootstrap) {
        this.ivyBootstrap = ivyBootstrap;
    }

    public Map<String, String> getIvyBootstrap() {
        return ivyBootstrap;
    }

    /** When filtered, a resolve fetches only the modules' zip archives. */
    public void setFiltered(boolean filtered) {
        this.filtered = filtered;
    }

    public boolean isFiltered() {
        return filtered;
    }
}
