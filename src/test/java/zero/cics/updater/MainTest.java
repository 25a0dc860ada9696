/*
 * Runs zero.cics.updater.Main in a JVM of its own, with ZERO_HOME and ZOS_DATASET_ROOT set and a
 * PATH that starts with stubs/bin, so the data set ZERO.LOADLIB is the folder
 * datasets/ZERO.LOADLIB and the tso and cp commands come from stubs/bin or from wrapper scripts.
 * Helpers lay out natives modules and the resolved.properties and resolve.history files that the
 * installer leaves. Tests cover install then update, large command output, restoring after a
 * failed update, and the return code of each check.
 */
package zero.cics.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zero.cics.JavaRun;

class MainTest {

    private static final String MAIN = "zero.cics.updater.Main";
    /**
     * Made absolute because it goes into PATH and into the exec line of the scripts, which must
     * work whatever the working directory of the process running them.
     */
    private static final String STUBS_BIN = Paths.get("stubs/bin").toAbsolutePath().toString();

    @TempDir
    Path dir;
    private Path home;
    private Path loadLibrary;
    /**
     * Starts as stubs/bin alone; before() puts the temporary bin folder in front of it.
     */
    private String path = STUBS_BIN;

    @BeforeEach
    void zeroHome() throws IOException {
        home = Files.createDirectories(dir.resolve("zerohome/config"));
        // createDirectories returns zerohome/config, so its parent is ZERO_HOME itself.
        home = home.getParent();
        loadLibrary = dir.resolve("datasets/ZERO.LOADLIB");
        // Only the parent folder is created, so the data set ZERO.LOADLIB does not exist until it
        // is allocated.
        Files.createDirectories(loadLibrary.getParent());
    }

    /** A natives module: natives/ holds the five natives, updates/ the files for ZERO_HOME. */
    private Path module(String version, String... updates) throws IOException {
        // The module folder is dir/<version>, the same path that the update tests pass as
        // last-module-path for version 1.0.
        Path module = Files.createDirectories(dir.resolve(version + "/natives")).getParent();
        for (String name : Constants.ZERO_NATIVES_FILES) {
            // Each native holds "<name> <version>", so assertVersion can tell which version was
            // copied into the load library.
            Files.writeString(module.resolve("natives/" + name), name + " " + version);
        }
        // bin/zero is always one of the updates, followed by any extra paths; parent folders are
        // created for nested paths such as blocker/file.
        for (String update : Stream.concat(Stream.of("bin/zero"), Stream.of(updates)).toArray(String[]::new)) {
            Files.createDirectories(module.resolve("updates/" + update).getParent());
            Files.writeString(module.resolve("updates/" + update), update + " " + version);
        }
        return module;
    }

    /** What the installer leaves after resolving that version of the natives. */
    private void resolved(Path module, String version) throws IOException {
        Files.createDirectories(home.resolve(".zero/private"));
        // Points zero.cics.natives at the module folder and records the version in the history, as
        // the installer's own output does in the installer test.
        Files.writeString(home.resolve(".zero/private/resolved.properties"), "zero.cics.natives=" + module + "\n");
        Files.createDirectories(home.resolve(".zero/shared"));
        Files.writeString(home.resolve(".zero/shared/resolve.history"), "modulegroup=stable\nzero.cics.natives-" + version + "\n");
    }

    private JavaRun update(String... args) throws Exception {
        // The field path goes before the inherited PATH, so wrapper scripts from before() shadow
        // the commands of the same name in stubs/bin.
        return JavaRun.run(Map.of("ZERO_HOME", home.toString(), "ZOS_DATASET_ROOT", loadLibrary.getParent().toString(),
                "PATH", path + ":" + System.getenv("PATH")), Stream.concat(Stream.of(MAIN), Stream.of(args)).toArray(String[]::new));
    }

    /** Puts a command before the stand-in of that name on the updater's PATH: it runs the lines, then the stand-in. */
    private void before(String command, String lines) throws IOException {
        Path script = Files.createDirectories(dir.resolve("bin")).resolve(command);
        // The script runs the given lines and then execs the stubs/bin command of the same name
        // with all its arguments. Calling before() again for the same command rewrites the script,
        // and path stays the same.
        Files.writeString(script, "#!/bin/sh\n" + lines + "\nexec " + STUBS_BIN + "/" + command + " \"$@\"\n");
        assertTrue(script.toFile().setExecutable(true));
        path = script.getParent() + ":" + STUBS_BIN;
    }

    private void assertVersion(String version) throws IOException {
        for (String name : Constants.ZERO_NATIVES_FILES) {
            // Members are files named after the natives, upper-cased, inside the load library
            // folder.
            assertEquals(name + " " + version, Files.readString(loadLibrary.resolve(name.toUpperCase())));
        }
        assertEquals("bin/zero " + version, Files.readString(home.resolve("bin/zero")));
    }

    private JavaRun install(String version) throws Exception {
        // The configuration names the load library through CICS_DS_LOAD_LIB, which install and
        // update need.
        Files.writeString(home.resolve("config/zerocics.config"), "CICS_DS_LOAD_LIB = ZERO.LOADLIB\n");
        Path module = module(version);
        resolved(module, version);
        JavaRun install = update("mode=install", "current-version=" + version);
        assertEquals(0, install.exitCode, install.err);
        return install;
    }

    @Test
    void installsThenUpdatesTheNatives() throws Exception {
        install("1.0");
        // After install the load library has been allocated with these attributes, which the ZFile
        // class reads back as a PDSE with RECFM U.
        List<String> attributes = Files.readAllLines(loadLibrary.resolve(".attributes"));
        assertTrue(attributes.containsAll(List.of("RECFM=U", "DSORG=PO", "DSNTYPE=LIBRARY")), attributes.toString());
        assertVersion("1.0");
        assertTrue(Files.exists(home.resolve(".needup")));

        Path module = module("2.0");
        resolved(module, "2.0");
        // The update names the previous version and its module folder dir/1.0, the folder that
        // install("1.0") laid out.
        JavaRun update = update("mode=update", "current-version=2.0", "last-version=1.0", "last-module-path=" + dir.resolve("1.0"));
        assertEquals(0, update.exitCode, update.err);
        assertVersion("2.0");
    }

    @Test
    void aCommandThatWritesMoreThanAPipeHoldsDoesNotHangTheUpdater() throws Exception {
        // The tso wrapper writes 200000 bytes to standard output and 200000 to standard error
        // before running tso, well above a usual pipe buffer. The test therefore finishes only if
        // the updater reads both streams while the command runs.
        before("tso", "head -c 200000 /dev/zero | tr '\\0' o; head -c 200000 /dev/zero | tr '\\0' e >&2");
        install("1.0");
        assertVersion("1.0");
    }

    @Test
    void aFailedUpdateRestoresTheLastVersion() throws Exception {
        install("1.0");
        // updates/ has a folder where ZERO_HOME has a file, so a file of updates/ can't be written
        Files.writeString(home.resolve("blocker"), "a file");
        // bin/new is a file that this update would add, and the check below expects it to be gone
        // after the restore.
        Path module = module("2.0", "bin/new", "blocker/file");
        resolved(module, "2.0");

        JavaRun update = update("mode=update", "current-version=2.0", "last-version=1.0", "last-module-path=" + dir.resolve("1.0"));
        // The exit status keeps only the low 8 bits of the return code, hence the % 256.
        assertEquals(ReturnCode.RC_UPDATER_COPY_FILE_FAILED % 256, update.exitCode, update.err);
        assertVersion("1.0");
        assertFalse(Files.exists(home.resolve("bin/new")));
        // Both the resolved.properties and resolve.history files are expected to name version 1.0
        // again after the restore.
        assertEquals("zero.cics.natives=" + dir.resolve("1.0") + "\n", Files.readString(home.resolve(".zero/private/resolved.properties")));
        assertEquals("modulegroup=stable\nzero.cics.natives-1.0\n", Files.readString(home.resolve(".zero/shared/resolve.history")));

        // the saved natives can't be copied back, after the USS files or a native failed: the restore keeps them
        long kept = 0;
        // Each pattern makes cp exit 1 when its first argument matches: the first pattern for any
        // .tmp- path, the second for natives as well.
        for (String failing : new String[] { "*/.tmp-*", "*/natives/*|*/.tmp-*" }) {
            before("cp", "case \"$1\" in " + failing + ") exit 1;; esac");
            // Resets the files to version 2.0 before each round, so the updater again sees a
            // pending update from 1.0.
            resolved(module, "2.0");
            update = update("mode=update", "current-version=2.0", "last-version=1.0", "last-module-path=" + dir.resolve("1.0"));
            assertFalse(update.err.contains("the previous state was restored"), update.err);
            try (Stream<Path> files = Files.list(home)) {
                // Folders starting with .tmp- from earlier rounds stay, so the expected count
                // grows by one each round: 1, then 2.
                assertEquals(++kept, files.filter((Path file) -> file.getFileName().toString().startsWith(".tmp-")).count());
            }
        }
    }

    private static void assertCode(int returnCode, JavaRun run) {
        // The exit code holds only the low 8 bits, so standard error must carry the full return
        // code.
        assertEquals(returnCode % 256, run.exitCode, run.err);
        assertTrue(run.err.contains("The updater exits with return code " + returnCode), run.err);
    }

    @Test
    void eachCheckAnswersWithItsReturnCode() throws Exception {
        String[] install = { MAIN, "mode=install", "current-version=1.0" };
        // An empty environment map leaves ZERO_HOME unset.
        assertCode(ReturnCode.RC_UPDATER_ZERO_HOME_NOT_FOUND, JavaRun.run(Map.of(), install));
        // No resolved.properties exists yet; after it is written and resolve.history is deleted,
        // the history read fails instead.
        assertCode(ReturnCode.RC_UPDATER_READ_ZRP_ERROR, update("mode=install", "current-version=1.0"));
        Path module = module("1.0");
        resolved(module, "1.0");
        Files.delete(home.resolve(".zero/shared/resolve.history"));
        assertCode(ReturnCode.RC_UPDATER_READ_ZRH_ERROR, update("mode=install", "current-version=1.0"));
        resolved(module, "1.0");
        // A missing current-version and an unknown mode both count as invalid parameters.
        assertCode(ReturnCode.RC_UPDATER_INVALID_PARAMETER, update("mode=install"));
        assertCode(ReturnCode.RC_UPDATER_INVALID_PARAMETER, update("mode=upgrade", "current-version=1.0"));
        // No zerocics.config exists yet; the config written next has no CICS_DS_LOAD_LIB line.
        assertCode(ReturnCode.RC_UPDATER_CONFIG_NOT_FOUND, update("mode=install", "current-version=1.0"));
        Files.writeString(home.resolve("config/zerocics.config"), "CICS_REGION=ZERO\n");
        assertCode(ReturnCode.RC_UPDATER_LOAD_LIB_NOT_VALID, update("mode=install", "current-version=1.0"));

        Files.writeString(home.resolve("config/zerocics.config"), "CICS_DS_LOAD_LIB=ZERO.LOADLIB\n");
        // This JVM holds an exclusive lock on update.lock, so the updater in the other process
        // finds it locked; the test also expects the file still to exist afterwards.
        try (FileChannel channel = FileChannel.open(home.resolve("update.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                FileLock lock = channel.lock()) {
            assertCode(ReturnCode.RC_UPDATER_LOCK_FILE_IS_LOCKED, update("mode=install", "current-version=1.0"));
            assertTrue(Files.exists(home.resolve("update.lock")));
        }
        // Each allocation has one wrong attribute: RECFM FB instead of U, or DSNTYPE PDS, which
        // ZFile reports as DSORG 512 rather than the PDSE value 1029. The .attributes file is
        // deleted before the folder because Files.delete needs an empty folder.
        for (String attributes : new String[] { "DSORG(PO) RECFM(FB) DSNTYPE(LIBRARY)", "DSORG(PO) RECFM(U) DSNTYPE(PDS)" }) {
            ProcessBuilder tso = new ProcessBuilder(STUBS_BIN + "/tso", "ALLOC DA('ZERO.LOADLIB') " + attributes);
            tso.environment().put("ZOS_DATASET_ROOT", loadLibrary.getParent().toString());
            assertEquals(0, tso.start().waitFor());
            assertCode(ReturnCode.RC_UPDATER_LOAD_LIB_IS_INVALID, update("mode=install", "current-version=1.0"));
            Files.delete(loadLibrary.resolve(".attributes"));
            Files.delete(loadLibrary);
        }
    }
}
