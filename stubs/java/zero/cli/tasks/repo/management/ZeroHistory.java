/*
 * Stand-in for the zero CLI's zero.cli.tasks.repo.management.ZeroHistory: the
 * resolve history, <app home>/.zero/shared/resolve.history. Its lines are
 * "modulegroup=<group>" and one "<module>-<revision>" for each resolved module.
 */
package zero.cli.tasks.repo.management;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import zero.cli.tasks.utils.ToolsUtils;

public class ZeroHistory {

    private static final String MODULE_GROUP = "modulegroup=";

    private String moduleGroup;
    private List<String> resolved = new ArrayList<String>();

    public ZeroHistory(File file) throws IOException {
        if (file.exists()) {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1)) {
                if (line.startsWith(MODULE_GROUP)) {
                    moduleGroup = line.substring(MODULE_GROUP.length()).trim();
                } else if (!line.trim().isEmpty()) {
                    resolved.add(line.trim());
                }
            }
        }
    }

    public static File getResolvedHistory(File zeroHome) {
        return new File(zeroHome, ".zero" + File.separator + "shared" + File.separator + "resolve.history");
    }

    public String getModuleGroup() {
        return moduleGroup;
    }

    public void setModuleGroup(String moduleGroup) {
        this.moduleGroup = moduleGroup;
    }

    /** @param resolved "<module>-<revision>" of each resolved module */
    public void setResolved(List<String> resolved) {
        this.resolved = resolved;
    }

    public void store(File file) throws IOException {
        List<String> lines = new ArrayList<String>();
        if (moduleGroup != null) {
            lines.add(MODULE_GROUP + moduleGroup);
        }
        lines.addAll(resolved);
        ToolsUtils.mkdirs(file.getParentFile());
        Files.write(file.toPath(), lines, StandardCharsets.ISO_8859_1);
    }
}
