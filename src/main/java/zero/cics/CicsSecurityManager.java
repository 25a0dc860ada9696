package zero.cics;

import java.security.Permission;

/**
 * The security manager of the JVMSERVER: System.exit(n) throws a
 * SystemExitException(n) instead of ending the JVMSERVER, so that the exit
 * code of a CLI command goes back to CliStub. Everything else is permitted.
 */
public class CicsSecurityManager extends SecurityManager {

    @Override
    public void checkExit(int status) {
        throw new SystemExitException(status);
    }

    @Override
    public void checkPermission(Permission perm) {
        // permitted
    }

    @Override
    public void checkPermission(Permission perm, Object context) {
        // permitted
    }
}
