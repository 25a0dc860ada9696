/*
 * Runs zero.cics.installer.Main in a JVM of its own against a ZERO_HOME built in a temporary
 * folder. It uses Ivy modules laid out as file repositories, then checks the modules it fetches
 * and expands, the properties and history files it writes, its FINE logging, and the exit code and
 * message of each error. ZERO_HOME is the only variable set for the runs, and every run goes
 * through JavaRun.
 */
package zero.cics.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zero.cics.JavaRun;

class MainTest {

    private static final String MAIN = "zero.cics.installer.Main";

    @TempDir
    Path dir;

    /** A module zero#name;1.0 in an Ivy repository, whose zip holds natives/<name>. */
    private static void module(Path repository, String name) throws IOException {
        Path folder = Files.createDirectories(repository.resolve("zero/" + name + "/1.0"));
        Files.writeString(folder.resolve("ivy.xml"), "<ivy-module version=\"2.0\"><info organisation=\"zero\" module=\"" + name
                + "\" revision=\"1.0\"/><publications><artifact name=\"" + name + "\" type=\"zip\" ext=\"zip\"/></publications></ivy-module>");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(folder.resolve(name + "-1.0.zip")))) {
            zip.putNextEntry(new ZipEntry("natives/" + name));
            zip.write(name.getBytes());
        }
    }

    /** A ZERO_HOME whose config/installer.xml depends on the modules. */
    private Path zeroHome(String... modules) throws IOException {
        // Creates zerohome/config and returns zerohome. installer.xml lists each name as a
        // dependency zero#<name>;1.0, and has an empty dependencies element when no names are
        // given.
        Path home = Files.createDirectories(dir.resolve("zerohome/config"));
        StringBuilder ivy = new StringBuilder("<ivy-module version=\"2.0\"><info organisation=\"zero\" module=\"installer\"/><dependencies>");
        for (String module : modules) {
            ivy.append("<dependency org=\"zero\" name=\"").append(module).append("\" rev=\"1.0\"/>");
        }
        Files.writeString(home.resolve("installer.xml"), ivy.append("</dependencies></ivy-module>"));
        return home.getParent();
    }

    private static JavaRun install(Path home, String... args) throws Exception {
        // Prepends the main class to the arguments; ZERO_HOME is the only variable added, because
        // JavaRun removes any inherited ZERO_HOME and ZOS_DATASET_ROOT.
        return JavaRun.run(Map.of("ZERO_HOME", home.toString()), Stream.concat(Stream.of(MAIN), Stream.of(args)).toArray(String[]::new));
    }

    private static void delete(Path path) throws IOException {
        try (Stream<Path> files = Files.walk(path)) {
            // Files.walk lists a folder before its contents, so reverse order deletes children
            // first, leaving each folder empty when its own delete comes.
            files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
        }
    }

    @Test
    void resolvesFromTheRemoteThenFromTheLocalRepositoryAlone() throws Exception {
        // zero.cics.natives is placed only in the local repository and zero.core only in the
        // remote one, which bootstrap.properties names as the stable host through a file: URL.
        Path home = zeroHome("zero.cics.natives", "zero.core");
        Path local = home.resolve("zero-repository/stable/modules");
        module(local, "zero.cics.natives");
        Path remote = dir.resolve("remote");
        module(remote, "zero.core");
        Files.writeString(home.resolve("config/bootstrap.properties"), "stable.hosts=file:" + remote);
        Files.createDirectories(home.resolve("setup/default"));
        Files.copy(Paths.get("stubs/zerohome/setup/default/site.xml"), home.resolve("setup/default/site.xml"));

        JavaRun first = install(home);
        assertEquals(0, first.exitCode, first.err);
        // After the first run, zero.core has been copied from the remote into the local
        // repository, and both zips are expanded under zero-repository/stable/expanded/zero.
        assertTrue(Files.exists(local.resolve("zero/zero.core/1.0/zero.core-1.0.zip")));
        Path expanded = home.resolve("zero-repository/stable/expanded/zero");
        assertEquals("zero.core", Files.readString(expanded.resolve("zero.core-1.0/natives/zero.core")));
        assertEquals("zero.cics.natives", Files.readString(expanded.resolve("zero.cics.natives-1.0/natives/zero.cics.natives")));
        // Compared as sets, so the order in which the installer writes the lines does not matter.
        assertEquals(Set.of("zero.cics.natives=" + expanded.resolve("zero.cics.natives-1.0"), "zero.core=" + expanded.resolve("zero.core-1.0")),
                Set.copyOf(Files.readAllLines(home.resolve(".zero/private/resolved.properties"))));
        List<String> history = Files.readAllLines(home.resolve(".zero/shared/resolve.history"));
        assertEquals(Set.of("modulegroup=stable", "zero.cics.natives-1.0", "zero.core-1.0"), Set.copyOf(history));

        // With the remote and the .zero/ivy folder gone, a second run can only succeed by
        // resolving from the local repository alone.
        delete(remote);
        delete(home.resolve(".zero/ivy"));
        JavaRun second = install(home);
        assertEquals(0, second.exitCode, second.err);
    }

    @Test
    void loglevelFineShowsTheFineMessages() throws Exception {
        Path home = zeroHome();
        Files.createDirectories(home.resolve("zero-repository/stable"));
        // The console handler is set to ALL, so its own level filters nothing and only the level
        // of the logged messages decides what reaches standard error.
        Files.writeString(home.resolve("config/logging.properties"),
                "handlers=java.util.logging.ConsoleHandler\njava.util.logging.ConsoleHandler.level=ALL\n");
        // Without -loglevel the FINE message is absent; with -loglevel=FINE it appears on standard
        // error, prefixed FINE:.
        assertFalse(install(home).err.contains("Bootstrapping the cli"));
        JavaRun fine = install(home, "-loglevel=FINE");
        assertEquals(0, fine.exitCode, fine.err);
        assertTrue(fine.err.contains("FINE: Bootstrapping the cli was successful"), fine.err);
    }

    private static void assertFails(JavaRun run, String message) {
        // Each error is expected to exit with 1 and to name its cause on standard error.
        assertEquals(1, run.exitCode, run.err);
        assertTrue(run.err.contains(message), run.err);
    }

    @Test
    void eachErrorExitsOneWithItsOwnMessage() throws Exception {
        // zero.nothere exists in no repository, so resolving it is the error once the arguments
        // are valid.
        Path home = zeroHome("zero.nothere");
        Files.createDirectories(home.resolve("zero-repository/stable"));
        // An empty map leaves ZERO_HOME unset, because JavaRun removes it from the inherited
        // environment.
        assertFails(JavaRun.run(Map.of(), MAIN), "ZERO_HOME must be set");
        assertFails(install(dir.resolve("none")), "ZERO_HOME " + dir.resolve("none") + " does not exist");
        assertFails(install(home, "-x"), "Invalid command-line argument: -x");
        assertFails(install(home, "-l=one.log", "-l=two.log"), "-l and -logfile may be given once");
        assertFails(install(home), "Could not resolve [zero#zero.nothere;1.0]");
        // Each later step removes what the previous check needed: first installer.xml, then the
        // empty stable folder, which Files.delete can remove only because it holds nothing.
        Files.delete(home.resolve("config/installer.xml"));
        assertFails(install(home), "File not found: " + home.resolve("config/installer.xml"));
        Files.delete(home.resolve("zero-repository/stable"));
        assertFails(install(home), "The module group stable has no host");
    }
}
