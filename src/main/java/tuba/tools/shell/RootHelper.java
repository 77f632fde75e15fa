/*
 * Runs file-system commands through one long-lived shell process, either a root shell via su or
 * the plain system shell, and interprets their text output. The process lives in a static Terminal
 * shared by every caller. executeCommand starts it on first use from the stored is_root flag,
 * makes sure the app's busybox binary exists, and usually prefixes the command with its path.
 * Operations build commands with single-quoted arguments and turn error text into IOException; MD5
 * checksums decide when the bundled busybox is rewritten.
 */
package tuba.tools.shell;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import hex.tools.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RootHelper {

    /**
     * Preference key recording the mode of the last terminal start; executeCommand reuses it when
     * it has to start a shell itself.
     */
    private static final String IS_ROOT = "is_root";

    private static final String ROOT_SHELL = "/system/xbin/su";
    private static final String ROOT_SHELL_3X = "/system/bin/su";
    private static final String ROOT_SHELL_6X = "/su/bin/su";

    private static final String DEFAULT_SHELL = "/system/bin/sh";
    public static final String TAG = "RootHelper";

    private static RootHelper instance;
    /**
     * Static, so all callers share one shell session; only startTerminal and finish replace or
     * clear it.
     */
    private static Terminal terminal;

    public static byte[] createChecksum(String filename) {
        return createChecksum(filename, null);
    }

    public static byte[] createChecksum(String filename, byte[] prefix) {
        try {
            return createChecksum(new FileInputStream(filename), prefix);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    public static byte[] createChecksum(InputStream in) {
        return createChecksum(in, null);
    }

    /**
     * MD5 of the optional prefix followed by the whole stream; any failure, such as a read error,
     * prints the trace and returns null.
     */
    public static byte[] createChecksum(InputStream in, byte[] prefix) {
        byte[] buffer = new byte[1024];
        MessageDigest digest;
        int numRead;
        byte[] result = null;
        try {
            digest = MessageDigest.getInstance("MD5");
            if (prefix != null && prefix.length > 0) {
                digest.update(prefix);
            }
            do {
                numRead = in.read(buffer);
                // read may return 0 before the end, so only positive counts are digested and the
                // loop stops on -1 alone.
                if (numRead > 0) {
                    digest.update(buffer, 0, numRead);
                }
            } while (numRead != -1);

            in.close();
            result = digest.digest();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    // Single-quotes the argument so the shell takes it literally
    private static String escaping(String arg) {
        // For example it's becomes 'it'\''s': the quote is closed, an escaped quote emitted, then
        // reopened.
        return "'" + arg.replace("'", "'\\''") + "'";
    }

    public List<String> executeCommand(Context context, String cmd) throws IOException {
        return executeCommand(context, cmd, true);
    }

    /**
     * isBusyBox false is used when cmd already names the busybox path after other shell syntax.
     */
    private List<String> executeCommand(Context context, String cmd, boolean isBusyBox) throws IOException {
        if (terminal == null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            boolean isRoot = preferences.getBoolean(IS_ROOT, false);
            startTerminal(context, isRoot);
        }
        String bbPath = getBusyboxPath(context);
        if (!new File(bbPath).exists()) {
            installBusybox(context);
        }
        return isBusyBox ? terminal.execute(bbPath + " " + cmd) : terminal.execute(cmd);
    }

    private static String getBusyboxPath(Context context) {
        return context.getFilesDir() + "/busybox";
    }

    /**
     * Synchronized so concurrent first calls create one instance; the instance holds no fields of
     * its own.
     */
    public static synchronized RootHelper getInstance() {
        if (instance == null) {
            instance = new RootHelper();
        }
        return instance;
    }

    public static void installBusybox(Context context) throws IOException {
        Log.i(TAG, "CPU_API = " + Build.CPU_ABI);
        final int resource;
        // ABIs containing "armeabi", such as armeabi-v7a, pick the ARM build and any containing
        // "x86" the x86 build; anything else, such as arm64-v8a, throws.
        if (Build.CPU_ABI.contains("armeabi")) {
            resource = R.raw.busybox_arm;
        } else if (Build.CPU_ABI.contains("x86")) {
            resource = R.raw.busybox_x86;
        } else {
            throw new IOException("Unsupported CPU");
        }
        try {
            String bbPath = getBusyboxPath(context);
            Log.i(TAG, "busyboxPath = " + bbPath);

            byte[] bbResChecksum = createChecksum(context.getResources().openRawResource(resource));
            byte[] bbLocalChecksum = createChecksum(bbPath);
            // Null means the local file is missing or unreadable, and a mismatch means different
            // content; both rewrite it with mode 755.
            if (bbLocalChecksum == null || !Arrays.equals(bbResChecksum, bbLocalChecksum)) {
                Log.i(TAG, " >>>>>> Install new Busybox");
                installFromResource(context, resource, bbPath, null, null, "755");
            } else {
                Log.i(TAG, ">>>>>> Busybox is actual");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error while install busybox");
            throw new IOException("Error while install busybox: " + e.getMessage(), e);
        }
    }

    private static void installFromResource(Context context, int resourceId, String path,
                                            String owner, String group, String chmode) throws IOException {
        InputStream is = null;
        OutputStream os = null;
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
        // chmod and chown run in a separate default shell so installing never touches the shared
        // terminal; the finally block ends it even when copying fails.
        Terminal shell = new Terminal(DEFAULT_SHELL);
        try {
            os = new FileOutputStream(file);
            is = context.getResources().openRawResource(resourceId);
            byte[] buf = new byte[4096];
            do {
                // Here offset holds the byte count; copying goes in 4 KB blocks until -1.
                int offset = is.read(buf);
                if (offset < 0) {
                    break;
                }
                os.write(buf, 0, offset);
            } while (true);
            os.close();

            if (chmode != null) {
                shell.execute("chmod " + chmode + " " + path);
            }
            if (owner != null && group != null) {
                shell.execute("chown " + owner + ":" + group + " " + path);
            }
        } finally {
            shell.finish();
            Utils.closeQuiet(is);
            Utils.closeQuiet(os);
        }
    }

    public void copy(Context context, String from, String to) throws IOException {
        // Any non-blank output line counts as an error, with the "cp: " prefix stripped;
        // createNewDirectory and createNewFile follow the same rule.
        List<String> output = executeCommand(context, "cp -f " + escaping(from) + " " + escaping(to));
        for (String s : output) {
            if (s.trim().length() != 0) {
                throw new IOException(s.replace("cp: ", ""));
            }
        }
    }

    public void createNewDirectory(Context context, String to) throws IOException {
        List<String> output = executeCommand(context, "mkdir -p " + escaping(to));
        for (String s : output) {
            if (s.trim().length() != 0) {
                throw new IOException(s.replace("mkdir: ", ""));
            }
        }
    }

    public void createNewFile(Context context, File file) throws IOException {
        createNewFile(context, file.getAbsolutePath());
    }

    public void createNewFile(Context context, String to) throws IOException {
        List<String> output = executeCommand(context, "touch " + escaping(to));
        for (String s : output) {
            if (s.trim().length() != 0) {
                throw new IOException(s.replace("touch: ", ""));
            }
        }
    }

    public void delete(Context context, String from) throws IOException {
        executeCommand(context, "rm -r " + escaping(from));
    }

    public void finish() {
        if (terminal != null) {
            try {
                terminal.finish();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Cleared even when finish throws, so the next executeCommand starts a fresh shell.
            terminal = null;
        }
    }

    public FileMountInfo getMountPoint(Context context, String path) throws IOException {
        FileMountInfo result = new FileMountInfo();
        // The parent directory is resolved, so a path not created yet still maps to the mount that
        // will hold it.
        String parent = new File(path).getParent();
        StringBuilder cmd = new StringBuilder();
        if (parent != null) {
            // The command is "cd '<parent>'&&<busybox> pwd -P", which already names busybox, hence
            // isBusyBox false; pwd -P resolves symbolic links.
            cmd.append("cd ").append(escaping(parent)).append("&&");
        }
        cmd.append(getBusyboxPath(context)).append(" pwd -P");
        List<String> pwd = executeCommand(context, cmd.toString(), false);
        if (pwd == null || pwd.isEmpty()) {
            return result;
        }
        String real = pwd.get(0);
        List<String> mounts = executeCommand(context, "mount");
        for (String s : mounts) {
            Log.d(TAG, "mount row > " + s);
            String[] parts = s.split(" ");
            if (parts.length >= 6) {
                // Covers both row styles: "dev on /point type fs (opts)" uses indexes 2 and 5,
                // "dev /point fs opts 0 0" uses 1 and 3.
                int pointIndex = 1;
                if ("on".equals(parts[1])) pointIndex = 2;
                int optionsIndex = 3;
                if ("type".equals(parts[3])) optionsIndex = 5;
                // Keeps the longest mount point prefixing the resolved path: for /system/app with
                // rows for / and /system, /system wins; rw is set when the options contain "rw".
                if (real.startsWith(parts[pointIndex]) && result.getMountPoint().length() < parts[pointIndex].length()) {
                    result.setDevice(parts[0]);
                    result.setMountPoint(parts[pointIndex]);
                    result.setRw(parts[optionsIndex].contains("rw"));
                }
            }
        }
        return result;
    }

    public String getOctalFileAccess(Context context, String filePath) throws IOException {
        if (new File(filePath).isDirectory()) {
            throw new IOException("Can't get directory permissions");
        }
        List<String> list = executeCommand(context, "ls -la " + escaping(filePath));
        if (list == null || list.isEmpty()) {
            throw new IOException("Can't get file permissions");
        }
        String rightStr = list.get(0);
        Log.d(TAG, "Unparced Perm = " + rightStr);
        if (rightStr.length() == 0 || !rightStr.contains(" ")) {
            throw new IOException("Can't get file permissions");
        }

        // Drops the file-type character and keeps up to the first space, e.g. "rwxr-x---" from
        // "-rwxr-x--- 1 ...".
        String strPerm = rightStr.substring(1, rightStr.indexOf(" "));
        Log.d(TAG, "Perm = " + strPerm);
        if (strPerm.length() != 9) {
            throw new IOException("Wrong file permission : " + strPerm + "\nTell it to the developer!");
        }
        StringBuilder octalPerm = new StringBuilder();
        for (int i = 0, n = 3; i < n; i++) {
            int perm = 0;
            for (int j = 0, m = 3; j < m; j++) {
                // Any non-'-' character counts as set, weighted 4, 2, 1 by position: "rwxr-x---"
                // gives 7, 5, 0, so "750".
                if (strPerm.charAt((i * 3) + j) != '-') {
                    perm += (int) Math.pow(2, 2 - j);
                }
            }
            octalPerm.append(perm);
        }
        return octalPerm.toString();
    }

    public boolean isHasTerminal() {
        return terminal != null;
    }

    public List<File> listFiles(Context context, String path) throws IOException {
        // -1a prints one name per line, hidden ones included, and the trailing slash lists the
        // contents of a linked directory.
        List<String> strings = executeCommand(context, "ls -1a " + escaping(path) + "/");
        if (strings == null) {
            return Collections.emptyList();
        } else {
            List<File> files = new ArrayList<>(strings.size());
            for (String s : strings) {
                // An "ls:" line is error text and aborts the listing.
                if (s.startsWith("ls:")) {
                    throw new IOException(s.replaceAll("ls:", "").trim());
                } else if (".".equals(s) || "..".equals(s)) {
                    continue;
                }
                files.add(new File(path + "/" + s.trim()));
            }
            return files;
        }
    }

    public void ownByFile(Context context, String to) throws IOException {
        // Lists the app-written busybox file to learn the app's owner and group, fields 2 and 3 of
        // "-rwxr-xr-x 1 owner group ...", then gives the target the same.
        List<String> list = executeCommand(context, "ls -la " + escaping(getBusyboxPath(context)));
        if (list == null || list.isEmpty()) {
            throw new IOException("Can't get file permissions");
        }
        String rightStr = list.get(0);
        Log.d(TAG, "Unparced Perm = " + rightStr);
        if (rightStr.length() == 0 || !rightStr.contains(" ")) {
            throw new IOException("Can't get file permissions");
        }
        String[] split = rightStr.split("\\s+");
        executeCommand(context, "chown " + split[2] + ":" + split[3] + " " + escaping(to));
    }

    public void remount(Context context, FileMountInfo mountInfo) throws IOException {
        executeCommand(context, "mount -o " + (mountInfo.isRw() ? "rw" : "ro") + ",remount " + mountInfo.getDevice() + " " + mountInfo.getMountPoint());
    }

    public void setOctalFileAccess(Context context, String file, String perm) throws IOException {
        executeCommand(context, "chmod " + perm + " " + escaping(file));
    }

    /**
     * Create new Terminal
     *
     * @param context   - App context
     * @param startRoot - true - start new root shell, false - start default shell
     * @throws IOException
     */
    public void startTerminal(Context context, boolean startRoot) throws IOException {
        // Any running shell is ended first, so one terminal exists at a time.
        if (terminal != null) {
            terminal.finish();
            terminal = null;
        }
        if (startRoot) {
            try {
                // Tries /system/bin/su with an SELinux context argument, then /su/bin/su, then
                // /system/xbin/su; each constructed Terminal stores is_root true, and an
                // IOException from the last propagates.
                terminal = new Terminal(ROOT_SHELL_3X + " --context u:r:system_app:s0");
                PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(IS_ROOT, true).commit();
            } catch (IOException e1) {
                try {
                    terminal = new Terminal(ROOT_SHELL_6X);
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(IS_ROOT, true).commit();
                } catch (IOException e2) {
                    terminal = new Terminal(ROOT_SHELL);
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(IS_ROOT, true).commit();
                }
            }
        } else {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(IS_ROOT, false).commit();
            terminal = new Terminal(DEFAULT_SHELL);
        }
        // A shell that is not running is cleared through finish and reported as IOException, which
        // applyRootAccess turns into onTerminalError.
        if (!terminal.isRunning()) {
            finish();
            throw new IOException("Can't start shell in terminal");
        }
    }
}
