/*
 * Gives Java access to a native library that starts a shell on a new pseudo-terminal and then
 * controls that process. A caller first runs createSubprocess, which returns the master descriptor
 * and puts the child's pid in processId[0]. That pid then goes to waitFor or hangupProcessGroup,
 * and the descriptor goes to close.
 */
package tuba.tools.shell;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * Native bridge (libexec, src/main/c/exec.c) that runs a shell on a pseudo-terminal. It touches no
 * android.* class and is public, as it may be loaded by another class loader than Terminal's.
 */
public class Exec {

    static {
        // The library loads once, when the class is initialized; if it is missing, first use of
        // Exec fails with an UnsatisfiedLinkError.
        System.loadLibrary("exec");
    }

    /**
     * Starts the program at shell with args as its argv and env as its environment, as a session
     * leader on the slave of a new pseudo-terminal; processId[0] gets its pid.
     *
     * @return the master side of the pseudo-terminal
     */
    public static native FileDescriptor createSubprocess(String shell, String[] args, String[] env,
                                                         int[] processId) throws IOException;

    /**
     * Blocks until the process ends; returns its exit status.
     */
    public static native int waitFor(int pid);

    /**
     * Closes a descriptor, such as the master that createSubprocess returns.
     */
    public static native void close(FileDescriptor fd);

    /**
     * Sends SIGHUP to the process group of pid.
     */
    public static native void hangupProcessGroup(int pid);
}
