package zero.cics;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** A main class run in a JVM of its own, as a shell starts it, with libzcli on the library path. */
public final class JavaRun {

    public final int exitCode;
    public final String err;

    private JavaRun(int exitCode, String err) {
        this.exitCode = exitCode;
        this.err = err;
    }

    /** The JVM gets this environment, less ZERO_HOME and ZOS_DATASET_ROOT, plus env. */
    public static ProcessBuilder builder(Map<String, String> env, String... args) {
        // Same java binary and class path as this JVM, so the child sees the test's classes; the
        // library path points at target, where libzcli is looked for.
        List<String> command = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java",
                "-Djava.library.path=" + new File("target").getAbsolutePath(), "-cp", System.getProperty("java.class.path")));
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command);
        // Removed before env is added, so a test that gives ZERO_HOME or ZOS_DATASET_ROOT gets its
        // own value, and one that gives none sees them unset.
        builder.environment().remove("ZERO_HOME");
        builder.environment().remove("ZOS_DATASET_ROOT");
        builder.environment().putAll(env);
        return builder;
    }

    /** Runs it to its end, with no input; its standard output is dropped. */
    public static JavaRun run(Map<String, String> env, String... args) throws Exception {
        File err = File.createTempFile("stderr", ".txt");
        err.deleteOnExit();
        // A child that reads input gets end of file at once, and its output goes nowhere, so no
        // pipe can fill.
        Process process = builder(env, args).redirectInput(new File("/dev/null"))
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(err).start();
        if (!process.waitFor(2, TimeUnit.MINUTES)) {
            process.destroyForcibly();
        }
        return new JavaRun(process.exitValue(), Files.readString(err.toPath()));
    }
}
