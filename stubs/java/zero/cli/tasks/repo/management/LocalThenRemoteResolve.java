/*
 * Stand-in for the zero CLI's zero.cli.tasks.repo.management.LocalThenRemoteResolve:
 * resolves an Ivy module descriptor with Apache Ivy, transitively, from the
 * module group's local repository first, then from the private repository, then
 * from the resolver named "remote" in the Ivy settings file that the variable
 * zero.remote.resolver names. What came from the remote is installed in the
 * local repository. Each resolved module is expanded to
 * <group>/expanded/<organisation>/<module>-<revision>/, listed as
 * "<module>=<that folder>" in <app home>/.zero/private/resolved.properties and
 * as "<module>-<revision>" in the resolve history. Ivy's cache is ZERO_HOME/.zero/ivy.
 */
package zero.cli.tasks.repo.management;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.ivy.Ivy;
import org.apache.ivy.core.install.InstallOptions;
import org.apache.ivy.core.module.id.ModuleRevisionId;
import org.apache.ivy.core.report.ArtifactDownloadReport;
import org.apache.ivy.core.report.ResolveReport;
import org.apache.ivy.core.resolve.IvyNode;
import org.apache.ivy.core.resolve.ResolveOptions;
import org.apache.ivy.core.settings.IvySettings;
import org.apache.ivy.plugins.resolver.ChainResolver;
import org.apache.ivy.plugins.resolver.DependencyResolver;
import org.apache.ivy.plugins.resolver.FileSystemResolver;
import org.apache.ivy.util.DefaultMessageLogger;
import org.apache.ivy.util.Message;
import org.apache.ivy.util.filter.FilterHelper;

import zero.cli.tasks.Repository;
import zero.cli.tasks.ResolveException;
import zero.cli.tasks.utils.ToolsUtils;

public class LocalThenRemoteResolve {

    private static final Logger LOGGER = Logger.getLogger(LocalThenRemoteResolve.class.getName());

    private static final String LOCAL = "local";
    private static final String REMOTE = "remote";
    private static final String MODULE_PATTERN = "/[organisation]/[module]/[revision]/";

    private final Repository repository;
    private boolean reportOnly;

    public LocalThenRemoteResolve(Repository repository) {
        this.repository = repository;
    }

    /** When true, the resolve only reports what it finds. */
    public void setReportOnly(boolean reportOnly) {
        this.reportOnly = reportOnly;
    }

    public void resolveDependencies(File ivyFile) throws ResolveException, IOException {
        File groupDir = repository.getModuleGroupDir(repository.getModuleGroup());
        File localRepository = new File(groupDir, "modules");
        Ivy ivy = Ivy.newInstance(settings(localRepository));
        ResolveOptions options = new ResolveOptions().setConfs(new String[] { "*" }).setOutputReport(false);
        if (repository.isFiltered()) {
            options.setArtifactFilter(FilterHelper.getArtifactTypeFilter("zip"));
        }
        ResolveReport report;
        try {
            report = ivy.resolve(ivyFile, options);
        } catch (ParseException e) {
            throw new ResolveException(ivyFile + ": " + e.getMessage());
        }
        if (report.hasError()) {
            List<String> unresolved = new ArrayList<String>();
            for (IvyNode node : report.getUnresolvedDependencies()) {
                unresolved.add(node.getId().toString());
            }
            throw new ResolveException("Could not resolve " + unresolved + ": " + report.getAllProblemMessages());
        }

        StringBuilder resolved = new StringBuilder();
        List<String> history = new ArrayList<String>();
        for (IvyNode node : report.getDependencies()) {
            if (node.isCompletelyEvicted()) {
                continue;
            }
            ModuleRevisionId id = node.getResolvedId();
            LOGGER.info("Resolved " + id);
            if (reportOnly) {
                continue;
            }
            File localIvyFile = ToolsUtils.createFile(localRepository,
                    new String[] { id.getOrganisation(), id.getName(), id.getRevision(), "ivy.xml" });
            if (!localIvyFile.exists() && REMOTE.equals(node.getModuleRevision().getResolver().getName())) {
                ivy.install(id, REMOTE, LOCAL, new InstallOptions().setTransitive(false).setOverwrite(false));
            }
            File expanded = ToolsUtils.createFile(groupDir,
                    new String[] { "expanded", id.getOrganisation(), id.getName() + "-" + id.getRevision() });
            ToolsUtils.mkdirs(expanded);
            for (ArtifactDownloadReport artifact : report.getArtifactsReports(id)) {
                expand(artifact, expanded);
            }
            resolved.append(id.getName()).append('=').append(expanded.getAbsolutePath()).append('\n');
            history.add(id.getName() + "-" + id.getRevision());
        }
        if (reportOnly) {
            return;
        }
        File resolvedProperties = ToolsUtils.createFile(repository.getAppHome(),
                new String[] { ".zero", "private", "resolved.properties" });
        ToolsUtils.mkdirs(resolvedProperties.getParentFile());
        Files.write(resolvedProperties.toPath(), resolved.toString().getBytes(StandardCharsets.ISO_8859_1));
        File historyFile = ZeroHistory.getResolvedHistory(repository.getAppHome());
        ZeroHistory zeroHistory = new ZeroHistory(historyFile);
        zeroHistory.setResolved(history);
        zeroHistory.store(historyFile);
    }

    private IvySettings settings(File localRepository) throws ResolveException, IOException {
        Message.setDefaultLogger(new DefaultMessageLogger(Message.MSG_WARN));
        IvySettings settings = new IvySettings();
        settings.setDefaultIvyUserDir(ToolsUtils.createFile(repository.getZerohome(), new String[] { ".zero", "ivy" }));
        Map<String, String> bootstrap = repository.getIvyBootstrap();
        for (Map.Entry<String, String> variable : bootstrap.entrySet()) {
            settings.setVariable(variable.getKey(), variable.getValue());
        }
        ChainResolver chain = new ChainResolver();
        chain.setName("zero");
        chain.setReturnFirst(true);
        chain.add(fileResolver(settings, LOCAL, localRepository));
        if (repository.getPrivateRepository().isDirectory()) {
            chain.add(fileResolver(settings, "private", repository.getPrivateRepository()));
        }
        String remoteSettings = bootstrap.get("zero.remote.resolver");
        if (remoteSettings != null && new File(remoteSettings).exists()) {
            try {
                settings.load(new File(remoteSettings));
            } catch (ParseException e) {
                throw new ResolveException(remoteSettings + ": " + e.getMessage());
            }
            DependencyResolver remote = settings.getResolver(REMOTE);
            if (remote != null) {
                chain.add(remote);
            }
        }
        settings.addResolver(chain);
        settings.setDefaultResolver(chain.getName());
        return settings;
    }

    private static FileSystemResolver fileResolver(IvySettings settings, String name, File root) {
        FileSystemResolver resolver = new FileSystemResolver();
        resolver.setName(name);
        resolver.addIvyPattern(root.getAbsolutePath() + MODULE_PATTERN + "ivy.xml");
        resolver.addArtifactPattern(root.getAbsolutePath() + MODULE_PATTERN + "[artifact]-[revision].[ext]");
        settings.addResolver(resolver);
        return resolver;
    }

    /** Unzips a zip archive into the folder; any other artifact is copied into it. */
    private static void expand(ArtifactDownloadReport artifact, File dir) throws IOException {
        File file = artifact.getLocalFile();
        if (!"zip".equals(artifact.getExt())) {
            Files.copy(file.toPath(), new File(dir, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            return;
        }
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(file))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                File target = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    ToolsUtils.mkdirs(target);
                } else {
                    ToolsUtils.mkdirs(target.getParentFile());
                    Files.copy(zip, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
