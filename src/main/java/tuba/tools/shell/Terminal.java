/*
 * Runs a shell as a child process on a terminal descriptor, and drives it by writing command lines
 * and reading its output back. The constructor starts the shell and launches a watcher thread that
 * waits for the process to exit and then closes the descriptor and both streams. It then drains
 * the startup output and checks that the shell answers an echo before marking it running. execute
 * wraps each command between echoed start and end markers and collects the lines printed between
 * them, while finish sends exit, hangs up the process group and joins the watcher.
 */
package tuba.tools.shell;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

class Terminal {

    public static final String TAG = Terminal.class.getSimpleName();
    /**
     * Marker lines are echoed around each command so the reader can tell where that command's
     * output begins and ends among the other text the shell prints.
     */
    private static final String HELLO_MARKER = ">>>>>>>>>>HELLO<<<<<<<<<<";
    private static final String OUT_START_MARKER = ">>>>>>>>OUT_START<<<<<<<<";
    private static final String OUT_END_MARKER = ">>>>>>>>>OUT_END<<<<<<<<<";

    private FileDescriptor mTermFd;
    private Thread mWatcherThread;
    private int mProcessId;

    private FileOutputStream mTermOut;
    private FileInputStream mTermIn;

    /**
     * Stays false until the HELLO check in the constructor passes, and the watcher thread sets it
     * back to false once the shell exits.
     */
    private AtomicBoolean isRunning = new AtomicBoolean();

    Terminal(String shell) throws IOException {

        // A one-element array used as an out-parameter: createSubprocess stores the child's
        // process id in slot 0.
        int[] processId = new int[1];

        // The child inherits this process's environment, passed as NAME=value strings.
        Map<String, String> env = System.getenv();
        ArrayList<String> envlist = new ArrayList<String>();
        for (Map.Entry<String, String> entry : env.entrySet()) {
            envlist.add(entry.getKey() + "=" + entry.getValue());
        }
        mTermFd = Exec.createSubprocess(shell, new String[]{shell},
                envlist.toArray(new String[envlist.size()]), processId);
        mProcessId = processId[0];
        mTermOut = new FileOutputStream(mTermFd);
        mTermIn = new FileInputStream(mTermFd);

        // Blocks until the shell exits, then releases the descriptor and both streams, so any read
        // in progress ends.
        mWatcherThread = new Thread() {
            public void run() {
                Log.i(TAG, "Waiting for : " + mProcessId);
                int result = Exec.waitFor(mProcessId);
                Log.i(TAG, "Subprocess exited : " + result);
                Exec.close(mTermFd);
                try {
                    mTermIn.close();
                    mTermOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                System.gc();
                isRunning.set(false);
            }
        };
        mWatcherThread.start();
        // Fixed pauses give the shell time to start and to answer the two blank lines, so that
        // output is buffered and can be drained below.
        try {
            Thread.sleep(500);
        }
        catch (InterruptedException ignored) {
        }
        mTermOut.write(System.getProperty("line.separator").getBytes());
        mTermOut.write(System.getProperty("line.separator").getBytes());

        try {
            Thread.sleep(500);
        }
        catch (InterruptedException ignored) {
        }

        Log.i(TAG, "Try to clean garbage...");
        byte[] data = new byte[1024];
        // Discards the startup output: the loop stops when a read returns nothing or no more bytes
        // are buffered.
        while (mTermIn.read(data) > 0 && mTermIn.available() > 0) {
            Log.i(TAG, "Garbage line : " + new String(data));
        }
        Log.i(TAG, "Clean garbage done");
        // write test command and wait for return
        Log.i(TAG, "Waiting for shell start done!");
        // The shell counts as started only if a line exactly equal to HELLO_MARKER comes back
        // between the markers; otherwise it is shut down and the constructor throws.
        List<String> out = execute("echo \"" + HELLO_MARKER + "\"");
        boolean started = false;
        if (out != null) {
            for (String s : out) {
                if (s.equals(HELLO_MARKER)) {
                    started = true;
                }
            }
        }
        if (!started) {
            finish();
            throw new IOException("Shell does not start");
        }
        isRunning.set(true);
    }

    /**
     * Write errors are swallowed, so a dead shell shows up only when execute reads the end of the
     * stream.
     */
    private synchronized void write(String text) {
        try {
            mTermOut.write(text.getBytes("UTF-8"));
            mTermOut.flush();
        }
        catch (IOException ignored) {
        }
    }

    public synchronized List<String> execute(String command) {
        // Newlines are stripped so the wrapped command reaches the shell as one line. For example,
        // "ls" is sent as echo "<start>";ls;echo "<end>" followed by a single newline.
        command = command.replace("\n", "");
        Log.d(TAG, "Execute command : " + command);
        write("echo \"" + OUT_START_MARKER + "\";" + command + ";echo \"" + OUT_END_MARKER + "\"\n");
        List<String> out = new ArrayList<>();
        BufferedReader br = new BufferedReader(new InputStreamReader(mTermIn, Charset.forName("UTF8")));
        boolean inOutput = false;
        try {
            synchronized (this) {
                while (true) {
                    String line = br.readLine();
                    Log.d(TAG, "Read : " + line);
                    if (line == null) {
                        break;
                    }
                    if (line.length() == 0) {
                        continue; // ignore empty lines
                    } else if (line.endsWith(OUT_START_MARKER)) {
                        inOutput = true;
                        continue;
                    } else if (OUT_END_MARKER.equals(line)) {
                        break;
                    }
                    if (inOutput) {
                        // Skips a line that holds both the end marker and the command text, such
                        // as an echo of the typed command line, so it is not returned as output.
                        if (!(line.contains(OUT_END_MARKER) && line.contains(command))) {
                            out.add(line);
                        }
                    }

                }
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "Execute command DONE ");
        return out;
    }

    public void finish() throws IOException {
        // Asks the shell to exit, then hangs up its process group. Joining the watcher makes
        // finish return only after the streams are closed and isRunning is false.
        write("exit\n");
        Exec.hangupProcessGroup(mProcessId);
        try {
            if (mWatcherThread != null) {
                mWatcherThread.join();
                mWatcherThread = null;
            }
        }
        catch (InterruptedException e) {
            // An interruption while joining is reported as an IOException with no message.
            throw new IOException();
        }
    }

    public FileOutputStream getTermOut() {
        return mTermOut;
    }

    public boolean isRunning() {
        return isRunning.get();
    }

}
