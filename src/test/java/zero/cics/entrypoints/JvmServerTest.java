/*
 * Starts jvmserver.JvmServer in a JVM of its own and drives it through its standard streams: a
 * program class name goes in as one line, and the line "<name> ended" comes back once that program
 * has run. The files CICSA.ZJVM.* in the temporary folder serve as the FIFOs, the CLI
 * configuration and the return-code file, with the prefix built from the cics.applid and
 * zero.cics.jvmserver.id properties. Each test starts from a server that has already run
 * JvmserverInit. Closing the server's input stops it.
 */
package zero.cics.entrypoints;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zero.cics.JavaRun;

/** The entry points as the JVM server stand-in runs them, one program a line. */
class JvmServerTest {

    /**
     * Source of the command class Cmd. It prints its arguments, joined by spaces, to standard
     * output and their count to standard error. With two arguments it exits with the second as its
     * code, and with one it throws. So "exit 3" ends with code 3, "throws" throws, and three
     * arguments return normally.
     */
    private static final String COMMAND = "public class Cmd { public static void main(String[] a) {"
            + " System.out.println(String.join(\" \", a)); System.err.println(a.length);"
            + " if (a.length == 2) System.exit(Integer.parseInt(a[1]));"
            + " if (a.length == 1) throw new IllegalStateException(a[0]); } }";

    @TempDir
    Path dir;
    private Process server;
    private PrintStream programs;
    private BufferedReader answers;

    /** Starts a JVM server whose class path extension 1 is a jar that alone holds the command class Cmd. */
    @BeforeEach
    void startJvmServer() throws IOException {
        Files.writeString(Files.createDirectories(dir.resolve("src")).resolve("Cmd.java"), COMMAND);
        // Compiles Cmd.java into the temporary folder itself, so the class file lands at
        // dir/Cmd.class, ready to be packed into the jar.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.toString(), dir.resolve("src/Cmd.java").toString()));
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(dir.resolve("cmd.jar")))) {
            jar.putNextEntry(new JarEntry("Cmd.class"));
            jar.write(Files.readAllBytes(dir.resolve("Cmd.class")));
        }
        // Deleting the compiled class leaves cmd.jar, class path extension 1, as the only place
        // Cmd.class can be loaded from; src holds only the source.
        Files.delete(dir.resolve("Cmd.class"));
        // The FIFOs are plain empty files here, and the tests read back whatever the server writes
        // into them.
        for (String fifo : new String[] { "fifo_sysout", "fifo_syserr", "fifo_sysin" }) {
            Files.createFile(dir.resolve("CICSA.ZJVM." + fifo));
        }
        // The server's standard error goes to the file log, where the first test counts messages
        // once the server has stopped.
        server = JavaRun.builder(Map.of(), "-Djava.system.class.loader=jvmserver.SystemClassLoader", "--add-opens", "java.base/java.net=ALL-UNNAMED",
                "-Dcics.applid=CICSA", "-Dzero.cics.jvmserver.id=ZJVM", "-Dzero.cics.work.directory=" + dir, "-Dzero.cics.compile.codepage=UTF-8",
                "-Dzero.uss.encoding=IBM-1047", "-Dzero.cics.class.path.ext1=" + dir.resolve("cmd.jar"), "-Dzero.cics.class.path.ext2=" + dir.resolve("src"),
                "jvmserver.JvmServer").redirectError(dir.resolve("log").toFile()).start();
        programs = new PrintStream(server.getOutputStream(), true);
        answers = new BufferedReader(new InputStreamReader(server.getInputStream()));
        run("zero.cics.entrypoints.JvmserverInit");
    }

    @AfterEach
    void stopJvmServer() throws InterruptedException {
        programs.close();
        server.waitFor();
    }

    /**
     * Blocks until the server answers; any answer other than "<program> ended" fails the test, so
     * programs run strictly one after another.
     */
    private void run(String program) throws IOException {
        programs.println(program);
        assertEquals(program + " ended", answers.readLine());
    }

    private String file(String name) throws IOException {
        // Decoded as IBM-1047, the encoding given to the server as zero.uss.encoding.
        return Files.readString(dir.resolve("CICSA.ZJVM." + name), Charset.forName("IBM-1047"));
    }

    private String command(String... lines) throws IOException {
        // The configuration starts with the lines zero, ==END== and -v, followed by the command's
        // own lines.
        Files.write(dir.resolve("CICSA.ZJVM.exci_config"), Stream.concat(Stream.of("zero", "==END==", "-v"), Stream.of(lines)).toList());
        run("zero.cics.entrypoints.CliStub");
        // Returns null when CliStub wrote no java_rc file, which tells a command that wrote no
        // code apart from one that wrote a failing code.
        return Files.exists(dir.resolve("CICSA.ZJVM.java_rc")) ? file("java_rc") : null;
    }

    @Test
    void cliStubRunsEachCommandAndHandsBackItsExitCode() throws Exception {
        // Cmd returns normally with three arguments, so the code is 0 and standard output holds
        // the joined arguments.
        assertEquals("0", command("Cmd", "one", "two", "three"));
        assertEquals("one two three\n", Files.readString(dir.resolve("CICSA.ZJVM.fifo_sysout")));
        assertEquals("rw-rw----", PosixFilePermissions.toString(Files.getPosixFilePermissions(dir.resolve("CICSA.ZJVM.java_rc"))));
        assertEquals("3", command("Cmd", "exit", "3"));
        assertEquals("1", command("Cmd", "exit", "1"));
        // A thrown exception and a class that cannot be found both give the same code, -9999.
        assertEquals("-9999", command("Cmd", "throws"));
        assertEquals("-9999", command("NoSuchCmd"));
        // Deleting java_rc first lets command() show that an empty command line writes no return
        // code at all, only the error message on the syserr FIFO.
        Files.delete(dir.resolve("CICSA.ZJVM.java_rc"));
        assertNull(command());
        assertEquals("Error: No class found\n", Files.readString(dir.resolve("CICSA.ZJVM.fifo_syserr")));
        // Stops the server so its log is complete before counting. The @AfterEach call that
        // follows closes an already closed stream and waits on an ended process, both of which
        // return at once.
        stopJvmServer();
        String log = Files.readString(dir.resolve("log"));
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one is the count
        // even when the log ends with the message. For example, "xMyM" split on M gives x, y and
        // an empty piece, 3 - 1 = 2, where limit 0 would drop the empty piece and count 1.
        assertEquals(3, log.split("The CLI task was rolled back", -1).length - 1, log);
        assertEquals(1, log.split("The CLI command ended with an exception", -1).length - 1, log);
        assertEquals(1, log.split("The CLI command could not be run", -1).length - 1, log);
    }

    @Test
    void cliInitPointsTheStandardStreamsAtTheFifos() throws Exception {
        // After CliInit, Cmd run directly with no arguments prints an empty line and the count 0,
        // and both land in the FIFO files rather than the server's own streams.
        run("zero.cics.entrypoints.CliInit");
        run("Cmd");
        assertEquals("\n", Files.readString(dir.resolve("CICSA.ZJVM.fifo_sysout")));
        assertEquals("0\n", Files.readString(dir.resolve("CICSA.ZJVM.fifo_syserr")));
    }
}
