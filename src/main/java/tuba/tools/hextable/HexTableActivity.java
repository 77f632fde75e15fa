/*
 * Hosts the hex editor screen. The toolbar menu drives opening, saving, diffing, searching,
 * jumping and undo on the file shown in the current table fragment, and a navigation drawer lists
 * the open files. Each open file is a FileProvider kept by the ProviderManager singleton under its
 * file name. That same name is the drawer entry and the fragment tag, so all three must change
 * together when a file opens or closes. File choice goes through HexFileBrowseActivity_ with
 * request codes 1 to 4, handled in onActivityResult. Slow work runs in ProgressTask subclasses
 * that report a result map or block through a toast.
 */
package tuba.tools.hextable;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import hex.tools.R;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import tuba.tools.HexApp_;
import tuba.tools.browser.HexFileBrowseActivity_;
import tuba.tools.core.ActivityEnvironment;
import tuba.tools.files.BlockException;
import tuba.tools.files.PermissionUtils;
import tuba.tools.files.ProgressTask;
import tuba.tools.files.edit.FileProvider;
import tuba.tools.files.edit.ProviderManager;
import tuba.tools.files.edit.SkipBlock;
import tuba.tools.settings.SettingsActivity_;
import tuba.tools.settings.SettingsStore;
import tuba.tools.shell.RootHelper;
import tuba.tools.ui.BaseActivity;
import tuba.tools.ui.BaseInputDialog;
import tuba.tools.ui.FindReplaceDialog;
import tuba.tools.ui.HexTable;
import tuba.tools.ui.JumpDialog;

public class HexTableActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback, Toolbar.OnMenuItemClickListener, AdapterView.OnItemClickListener {

    public DrawerLayout drawerLayout;

    /**
     * Drawer list of open file names, backed by openFilesAdapter; tapping an entry comes back
     * through onItemClick.
     */
    public ListView fileListView;

    /**
     * Placeholder shown while no file is open; it is hidden whenever a table fragment is shown and
     * made visible again when the last tab closes.
     */
    public View emptyView;

    /**
     * Read for the root access flag is not here; this instance is used to record the directory of
     * a file opened from an incoming intent.
     */
    public SettingsStore settings;

    ActivityEnvironment environment;

    /**
     * Null while no file is open: removeDrawerToggle clears it, so onPostCreate and
     * onConfigurationChanged test it before use.
     */
    private ActionBarDrawerToggle drawerToggle;

    /**
     * Names of the open files in drawer order, kept in step with ProviderManager; it is rebuilt
     * from the manager's names in refreshOpenFiles.
     */
    private ArrayAdapter<String> openFilesAdapter;

    /**
     * Time of the last back press that only showed the exit toast; compared against the next press
     * for the three-second exit window.
     */
    private long lastBackPressTime;

    /**
     * Created in onCreate on the main thread, so posted runnables run on a later main-thread
     * message.
     */
    private Handler handler;

    /**
     * Path taken from an incoming intent, kept so the file can be opened again after the storage
     * permission request returns.
     */
    private String currentFilePath;

    /**
     * Provider state is restored before super.onCreate, which recreates any saved fragments, so
     * the providers already exist by then.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        ProviderManager.getInstance().restoreState(savedInstanceState);
        super.onCreate(savedInstanceState);
        handler = new Handler();
    }

    @Override
    protected void onStart() {
        super.onStart();
        HexApp_.getInstance().trackScreen("HexTableActivity");
    }

    /**
     * Syncs the drawer arrow with the drawer's restored open or closed state once the view state
     * is restored.
     */
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

    /**
     * The current fragment gets the first chance to consume back; only if it declines does the
     * exit check run.
     */
    @Override
    public void onBackPressed() {
        if (getCurrentFragment() == null || !getCurrentFragment().handleBackPressed()) {
            // A second back press within three seconds closes all files and exits
            if (System.currentTimeMillis() - lastBackPressTime < 3000) {
                ProviderManager.getInstance().clearProviders();
                super.onBackPressed();
            } else {
                lastBackPressTime = System.currentTimeMillis();
                Toast.makeText(this, getString(R.string.exit_message), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(config);
        }
    }

    /**
     * Saves the drawer's file names under "opened_files", the toolbar title when set, and the
     * provider state, before the superclass saves fragment state.
     */
    protected void onSaveInstanceState(Bundle outState) {
        ArrayList<String> fileList = new ArrayList<String>(openFilesAdapter.getCount());
        for (int i = 0; i < openFilesAdapter.getCount(); i++) {
            fileList.add(openFilesAdapter.getItem(i));
        }
        outState.putStringArrayList("opened_files", fileList);
        if (toolbar.getTitle() != null) {
            outState.putString("title", toolbar.getTitle().toString());
        }
        ProviderManager.getInstance().saveState(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Starts the root helper's terminal when none is running, passing the root access setting; an
     * IOException is only printed and the screen stays usable.
     */
    protected void onResume() {
        super.onResume();
        try {
            if (!RootHelper.getInstance().isHasTerminal()) {
                RootHelper.getInstance().startTerminal(this, new SettingsStore(this).rootAccess().get());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each menu action first lets the current fragment prepare, then works on the current document
     * when one exists; every listed item returns true even when no document is open.
     */
    public boolean onMenuItemClick(MenuItem item) {
        if (getCurrentFragment() != null) {
            getCurrentFragment().prepareForAction();
        }
        switch (item.getItemId()) {
            case R.id.open_file:
                openFileBrowser();
                return true;

            case R.id.save_file:
                {
                    FileProvider document = getCurrentDocument();
                    if (document != null) {
                        // Empty argument array means saveInBackground gets no new name and saves
                        // the document in place.
                        new SaveFileTask().execute(new String[0]);
                    }
                    return true;
                }
            case R.id.save_file_as:
                {
                    // Opens the name dialog seeded with the current name; a path typed there is
                    // saved as a copy by saveToSelectedFile.
                    final FileProvider document = getCurrentDocument();
                    if (document != null) {
                        saveAs(document.getFileName());
                    }
                    return true;
                }
            case R.id.save_diff:
                {
                    final FileProvider document = getCurrentDocument();
                    if (document != null) {
                        if (!document.hasDiff()) {
                            Toast.makeText(this, R.string.no_changes, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // The suggested diff name is the document name plus ".diff", for example
                        // "a.bin" becomes "a.bin.diff".
                        showSaveDiffDialog(document.getFileName() + ".diff");
                    }
                    return true;
                }
            case R.id.apply_diff:
                {
                    FileProvider document = getCurrentDocument();
                    if (document != null) {
                        // With unsaved edits the user must confirm before the diff browser opens;
                        // either way request code 2 brings the chosen file back to loadDiff.
                        if (document.hasUnsavedData()) {
                            new AlertDialog.Builder(this).setMessage(getString(R.string.unsaved_data_alert)).setPositiveButton(getString(android.R.string.yes), (dialog, which) -> onDiscardChangesAndOpen(dialog, which)).setNegativeButton(getString(android.R.string.no), null).show();
                        } else {
                            startFileBrowse(2, null);
                        }
                    }
                    return true;
                }
            // Closing a tab removes the provider, the drawer entry and the fragment; with tabs
            // left, the last drawer entry is shown in the same transaction.
            case R.id.close_tab:
                {
                    HexBaseFragment fragment = getCurrentFragment();
                    if (fragment != null) {
                        String name = fragment.getFileName();
                        ProviderManager.getInstance().removeProvider(name);
                        openFilesAdapter.remove(name);
                        openFilesAdapter.notifyDataSetChanged();
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction().remove(fragment);
                        // The last tab closed: the placeholder returns, the drawer is locked and
                        // the menu falls back to the no-file variant.
                        if (openFilesAdapter.getCount() == 0) {
                            emptyView.setVisibility(View.VISIBLE);
                            removeDrawerToggle();
                            ft.commitAllowingStateLoss();
                            updateMenu();
                            updateTitle();
                        } else {
                            showTableFragment(ft, openFilesAdapter.getItem(openFilesAdapter.getCount() - 1));
                        }
                    }
                    return true;
                }
            case R.id.find:
                {
                    if (getCurrentDocument() != null) {
                        FindReplaceDialog dialog = FindReplaceDialog.newInstance();
                        // The dialog reports a backward flag, while SearchTask takes a forward
                        // flag, hence the negation.
                        dialog.setListener((search, replace, backward, all) -> startSearch(search, replace, !backward, all));
                        dialog.show(getSupportFragmentManager(), BaseInputDialog.className);
                    }
                    return true;
                }
            case R.id.jump:
                {
                    FileProvider document = getCurrentDocument();
                    if (document != null) {
                        JumpDialog dialog = JumpDialog.newInstance();
                        dialog.setListener((address, result, relative, overwrite) -> jumpToAddress(document, address, result, relative, overwrite));
                        dialog.show(getSupportFragmentManager(), BaseInputDialog.className);
                    }
                    return true;
                }
            case R.id.edit_undo:
                {
                    FileProvider document = getCurrentDocument();
                    if (document != null) {
                        // Undo returns the block it reverted, or null when there is nothing to
                        // undo; the table marks that block and scrolls to its start.
                        final SkipBlock undo = document.undo();
                        if (undo != null) {
                            getCurrentTable().setMarkedSection(undo);
                            getCurrentTable().scrollToOffset(undo.getStartPosition());
                        }
                    }
                    return true;
                }
            case R.id.settings:
                {
                    // Request code 5 is not handled by onActivityResult's switch, so returning
                    // from settings triggers nothing here.
                    SettingsActivity_.intentBuilder(this).withCode(5).startForResult(5);
                    return true;
                }
            case android.R.id.home:
                {
                    if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                        drawerLayout.closeDrawer(GravityCompat.START);
                    } else {
                        drawerLayout.openDrawer(GravityCompat.START);
                    }
                    return true;
                }
        }
        return false;
    }

    /**
     * The address bytes are read as an unsigned big-endian number, for example {0x01, 0x00} gives
     * 256. longValue keeps only the low 64 bits, so a longer or high-bit value can come out
     * negative and is rejected. The end offset equal to the file size is accepted.
     */
    void jumpToAddress(FileProvider document, byte[] address, byte[] result, boolean relative, boolean overwrite) {
        long longAddress = new BigInteger(1, address).longValue();
        if (longAddress < 0 || longAddress > document.getSize()) {
            Toast.makeText(this, String.format(getString(R.string.file_size_limit), document.getSize()), Toast.LENGTH_SHORT).show();
        } else {
            // A zero-length block at the target marks the cursor position without selecting any
            // bytes.
            getCurrentTable().setMarkedSection(new SkipBlock(longAddress, longAddress));
            getCurrentTable().scrollToOffset(longAddress);
        }
    }

    /**
     * Offers the suggested diff name in a SelectFileDialog. OK saves the diff to the typed path;
     * Browse opens the file browser with code 3, whose result reopens this dialog through saveDiff
     * with the chosen name.
     */
    private void showSaveDiffDialog(String name) {
        Bundle args = new Bundle();
        args.putString("SelectFileDialog.file_name", name);
        SelectFileDialog dialog = new SelectFileDialog();
        dialog.setArguments(args);
        dialog.setPositiveListener((dialogInterface, which) -> saveDiffToSelectedFile(dialog, dialogInterface, which));
        dialog.setBrowseListener((dialogInterface, which) -> onSaveDiffBrowsePositive(name, dialogInterface, which));
        dialog.show(getSupportFragmentManager(), "SelectFileDialog");
    }

    /**
     * The diff at path is applied to the current document on a background task; nothing happens
     * when no document is open.
     */
    void loadDiff(String path) {
        FileProvider document = getCurrentDocument();
        if (document != null) {
            new LoadDiffTask().execute(new String[] { document.getFileName(), path });
        }
    }

    /**
     * Looks up the provider for the current fragment's file name; returns null with no fragment,
     * with a name equal to the text "null", or when the lookup throws.
     */
    private FileProvider getCurrentDocument() {
        FileProvider document = null;
        if (getCurrentFragment() != null) {
            String fileName = getCurrentFragment().getFileName();
            if (!fileName.equals("null")) {
                try {
                    document = ProviderManager.getInstance().getProvider(fileName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return document;
    }

    private HexBaseFragment getCurrentFragment() {
        return (HexBaseFragment) getSupportFragmentManager().findFragmentById(R.id.main_layout);
    }

    /**
     * Assumes a current fragment exists; callers reach it only after a document or search result
     * was found.
     */
    private HexTable getCurrentTable() {
        return getCurrentFragment().getTable();
    }

    void saveAs(String fileName) {
        showSaveAsDialog(fileName);
    }

    /**
     * Hides the drawer icon, locks the drawer closed and drops the toggle; used when no file is
     * open and before rebuilding in refreshOpenFiles.
     */
    private void removeDrawerToggle() {
        toolbar.setNavigationIcon(null);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerLayout.removeDrawerListener(drawerToggle);
        drawerToggle = null;
    }

    /**
     * Removing the old toggle before adding a new one keeps repeated calls, one per opened file,
     * from stacking several drawer listeners.
     */
    private void installDrawerToggle() {
        toolbar.setNavigationIcon(new DrawerArrowDrawable(this));
        toolbar.setNavigationOnClickListener(v -> toggleDrawer(v));
        fileListView.setOnItemClickListener(this);
        fileListView.setSelector(R.drawable.selectable_background);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        drawerLayout.removeDrawerListener(drawerToggle);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.open_drawer, R.string.close_drawer) {

            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
    }

    void saveDiff(String fileName) {
        showSaveDiffDialog(fileName);
    }

    /**
     * Same dialog flow as showSaveDiffDialog, but OK saves the whole file through SaveFileTask and
     * Browse uses request code 4, which comes back through saveAs.
     */
    private void showSaveAsDialog(String fileName) {
        Bundle args = new Bundle();
        args.putString("SelectFileDialog.file_name", fileName);
        SelectFileDialog dialog = new SelectFileDialog();
        dialog.setArguments(args);
        dialog.setPositiveListener((dialogInterface, which) -> saveToSelectedFile(dialog, dialogInterface, which));
        dialog.setBrowseListener((dialogInterface, which) -> onSaveAsBrowsePositive(fileName, dialogInterface, which));
        dialog.show(getSupportFragmentManager(), "SelectFileDialog");
    }

    /**
     * Opens a file handed in through the intent's data URI. The data is cleared right away so a
     * later refreshOpenFiles does not open it again.
     */
    private void handleIncomingIntent() {
        final Uri incomingUri = getIntent().getData();
        try {
            if (incomingUri != null) {
                // The path is percent-decoded as UTF-8, so "a%20b" becomes "a b"; a plus stays.
                currentFilePath = Uri.decode(incomingUri.getEncodedPath());
                getIntent().setData(null);
                File file = new File(currentFilePath);
                // A path with no parent, such as "/" itself, records the root as the last
                // directory.
                if (file.getParent() == null) {
                    settings.lastDirectory().put("/");
                } else {
                    settings.lastDirectory().put(file.getParent());
                }
                // Without write permission the open is postponed: onRequestPermissionsResult
                // reopens currentFilePath once the request returns.
                if (!PermissionUtils.hasPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE })) {
                    PermissionUtils.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE });
                } else {
                    openFile(currentFilePath);
                }
            }
        } catch (Throwable e) {
            Toast.makeText(this, getString(R.string.cant_open_file) + ":\n" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    void reopenCurrentFile() {
        openFile(currentFilePath);
    }

    /**
     * A null result pattern means plain find; otherwise SearchTask replaces, once or until no
     * match is left when all is set.
     */
    void startSearch(byte[] search, byte[] result, boolean forward, boolean all) {
        new SearchTask(forward, all, search, result).execute(new Void[0]);
    }

    /**
     * Rebuilds the toolbar menu from scratch: the full menu when at least one file is open,
     * otherwise the reduced one. The click listener is set again after inflating.
     */
    protected void updateMenu() {
        toolbar.getMenu().clear();
        if (openFilesAdapter != null && !openFilesAdapter.isEmpty()) {
            toolbar.inflateMenu(R.menu.mainmenu);
        } else {
            toolbar.inflateMenu(R.menu.mainmenu_no_opened);
        }
        toolbar.setOnMenuItemClickListener(this);
    }

    /**
     * Request codes: 1 opens a file, 2 loads a diff, 3 chooses a diff target, 4 chooses a save-as
     * target; onActivityResult dispatches on them.
     */
    protected void startFileBrowse(int requestCode, String path) {
        HexFileBrowseActivity_.createBuilder(this).setCode(requestCode).setFileName(path).startForResult(requestCode);
    }

    /**
     * Fragments are tagged with their file name. Detaching the shown fragment keeps its state for
     * a later attach, and a tag not found yet gets a fresh HexTableFragment carrying the name as
     * argument.
     */
    private void showTableFragment(FragmentTransaction ft, String title) {
        HexBaseFragment previousFragment = getCurrentFragment();
        if (previousFragment != null) {
            ft.detach(previousFragment);
        }
        emptyView.setVisibility(View.GONE);
        HexBaseFragment fragment = (HexBaseFragment) getSupportFragmentManager().findFragmentByTag(title);
        if (fragment == null) {
            ft.replace(R.id.main_layout, HexTableFragment.builder().arg("TableFragment.file_name", title).build(), title);
        } else {
            ft.attach(fragment);
        }
        // State loss is allowed because this also runs from task callbacks and posted messages
        // that may arrive after the state is saved.
        ft.commitAllowingStateLoss();
    }

    /**
     * The app name is the title only while no provider is open; with files open the title is
     * cleared.
     */
    protected void updateTitle() {
        ArrayList<String> tabNames = ProviderManager.getInstance().getProviderNames();
        if (tabNames == null || tabNames.isEmpty()) {
            toolbar.setTitle(R.string.app_name);
        } else {
            toolbar.setTitle(null);
        }
    }

    /**
     * Rebuilds the drawer from the provider names, so files kept open across a restart reappear.
     * The drawer is reinstalled only when at least one name exists, and any file from the launch
     * intent is opened afterwards.
     */
    public void refreshOpenFiles() {
        removeDrawerToggle();
        ArrayList<String> tabNames = ProviderManager.getInstance().getProviderNames();
        if (tabNames == null || tabNames.isEmpty()) {
            tabNames = new ArrayList<String>();
        } else {
            emptyView.setVisibility(View.GONE);
            installDrawerToggle();
        }
        openFilesAdapter = new ArrayAdapter<String>(this, R.layout.drawer_item, R.id.file_name, tabNames);
        fileListView.setAdapter(openFilesAdapter);
        handleIncomingIntent();
        updateTitle();
        updateMenu();
    }

    public void openFileBrowser() {
        startFileBrowse(1, null);
    }

    void onDiscardChangesAndOpen(DialogInterface dialog, int which) {
        startFileBrowse(2, null);
    }

    void openFileFromPath(String path) {
        openFile(path);
    }

    void saveToSelectedFile(SelectFileDialog dialog, DialogInterface d, int which) {
        new SaveFileTask().execute(new String[] { dialog.getFilePath() });
        d.dismiss();
    }

    /**
     * A file already held by ProviderManager is just brought to front; otherwise OpenFileTask
     * loads it and adds the tab when done.
     */
    private void openFile(String fileName) {
        if (ProviderManager.getInstance().hasProvider(fileName)) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
            showTableFragment(ft, fileName);
            updateMenu();
            updateTitle();
        } else {
            new OpenFileTask().execute(new String[] { fileName });
        }
    }

    void onSaveAsBrowsePositive(String fileName, DialogInterface dialog, int which) {
        startFileBrowse(4, fileName);
        dialog.dismiss();
    }

    void onSaveDiffBrowsePositive(String fileName, DialogInterface dialog, int which) {
        startFileBrowse(3, fileName);
        dialog.dismiss();
    }

    void saveDiffToSelectedFile(SelectFileDialog dialog, DialogInterface dialogInterface, int which) {
        FileProvider document = getCurrentDocument();
        if (document != null) {
            new SaveDiffTask().execute(new String[] { document.getFileName(), dialog.getFilePath() });
        }
        dialogInterface.dismiss();
    }

    void toggleDrawer(View v) {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            drawerLayout.openDrawer(GravityCompat.START);
        }
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        openFile(openFilesAdapter.getItem(position));
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    /**
     * The browser returns the chosen path as the "file_name" extra. Each action is posted to the
     * handler so it runs after this callback returns. Code 4 posts saveAs even with an empty name,
     * which reopens the name dialog with that name.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        final Bundle extra = data != null ? data.getExtras() : null;
        final String fileName = extra != null ? extra.getString("file_name") : null;
        switch(requestCode) {
            case 1:
                if (!TextUtils.isEmpty(fileName)) {
                    handler.post(() -> openFileFromPath(fileName));
                }
                break;
            case 2:
                if (!TextUtils.isEmpty(fileName)) {
                    handler.post(() -> loadDiff(fileName));
                }
                break;
            case 3:
                if (!TextUtils.isEmpty(fileName)) {
                    handler.post(() -> saveDiff(fileName));
                }
                break;
            case 4:
                handler.post(() -> saveAs(fileName));
                break;
        }
    }

    /**
     * The open is retried whatever the grant results are; openFile then reports any failure
     * itself.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (!TextUtils.isEmpty(currentFilePath)) {
            handler.post(() -> reopenCurrentFile());
        }
    }

    /**
     * Applies a diff file to an open document. Parameters are the open file's name and the diff
     * path; the result map holds "file_name" on success or "error" with a message.
     */
    private class LoadDiffTask extends ProgressTask {

        LoadDiffTask() {
            super(HexTableActivity.this, HexTableActivity.this.getString(R.string.loading_process), false);
        }

        protected Map<String, String> loadDiffInBackground(String... params) {
            String baseFile = params[0];
            String diffFile = params[1];
            FileProvider provider = null;
            Map<String, String> result = new HashMap<String, String>();
            try {
                provider = ProviderManager.getInstance().getProvider(baseFile);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (provider != null) {
                try {
                    provider.applyDiff(new File(diffFile));
                    result.put("file_name", diffFile);
                } catch (BlockException e) {
                    e.printStackTrace();
                    result.put("error", e.getMessage());
                }
            } else {
                // The base file is not held by ProviderManager, or its lookup threw.
                result.put("error", getString(R.string.file_not_opened));
            }
            return result;
        }

        protected void onLoadDiffDone(Map<String, String> result) {
            super.onPostExecute(result);
            if (result.containsKey("error")) {
                Toast.makeText(context, context.getString(R.string.error) + " : " + result.get("error"), Toast.LENGTH_LONG).show();
            } else {
                // The table is redrawn so the bytes changed by the diff show at once.
                getCurrentTable().invalidate();
                Toast.makeText(context, context.getString(R.string.diff_loaded) + " : " + result.get("file_name"), Toast.LENGTH_LONG).show();
            }
        }

        /**
         * The task is started with a String array, so the varargs array received here is that
         * array and the cast holds.
         */
        protected Object doInBackground(Object[] objects) {
            return loadDiffInBackground((String[]) objects);
        }

        @SuppressWarnings("unchecked")
        protected void onPostExecute(Object o) {
            onLoadDiffDone((Map<String, String>) o);
        }
    }

    /**
     * Writes the open document's changes to a diff file. Parameters are the open file's name and
     * the target path, and the result uses the same "file_name" or "error" keys as LoadDiffTask.
     */
    private class SaveDiffTask extends ProgressTask {

        SaveDiffTask() {
            super(HexTableActivity.this, HexTableActivity.this.getString(R.string.saving_process), false);
        }

        protected Map<String, String> saveDiffInBackground(String... params) {
            String currentFileName = params[0];
            String newFileName = params[1];
            FileProvider currentDocument = null;
            try {
                currentDocument = ProviderManager.getInstance().getProvider(currentFileName);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Map<String, String> result = new HashMap<String, String>();
            if (currentDocument != null) {
                try {
                    currentDocument.saveDiff(new File(newFileName));
                    result.put("file_name", newFileName);
                } catch (BlockException e) {
                    result.put("error", e.getMessage());
                }
            } else {
                result.put("error", getString(R.string.file_not_opened));
            }
            return result;
        }

        protected void onSaveDiffDone(Map<String, String> result) {
            super.onPostExecute(result);
            if (result.containsKey("error")) {
                Toast.makeText(context, context.getString(R.string.error) + " : " + result.get("error"), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, context.getString(R.string.file_saved) + " : " + result.get("file_name"), Toast.LENGTH_LONG).show();
            }
        }

        protected Object doInBackground(Object[] objects) {
            return saveDiffInBackground((String[]) objects);
        }

        @SuppressWarnings("unchecked")
        protected void onPostExecute(Object o) {
            onSaveDiffDone((Map<String, String>) o);
        }
    }

    /**
     * Loads a file through ProviderManager.getProvider off the main thread, then adds its drawer
     * entry and shows its table.
     */
    private class OpenFileTask extends ProgressTask {

        /**
         * Written on the background thread when the lookup throws, then read in onFileOpened to
         * build the error toast.
         */
        private Throwable error;

        OpenFileTask() {
            super(HexTableActivity.this, HexTableActivity.this.getString(R.string.file_opening), false);
        }

        protected FileProvider openInBackground(String... params) {
            FileProvider currentDocument = null;
            try {
                currentDocument = ProviderManager.getInstance().getProvider(params[0]);
            } catch (Throwable t) {
                error = t;
            }
            return currentDocument;
        }

        protected void onFileOpened(final FileProvider document) {
            super.onPostExecute(document);
            // Results arriving after the activity began finishing are dropped, so no fragment
            // transaction runs on a closing activity.
            if (!isFinishing()) {
                if (document != null) {
                    String name = document.getFileName();
                    // A name already in the drawer is not added twice; only a new entry is
                    // appended and checked as the last item.
                    if (openFilesAdapter.getPosition(name) < 0) {
                        openFilesAdapter.add(name);
                        fileListView.setItemChecked(openFilesAdapter.getCount() - 1, true);
                    }
                    emptyView.setVisibility(View.GONE);
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                    showTableFragment(ft, name);
                    installDrawerToggle();
                    updateMenu();
                    updateTitle();
                } else {
                    String msg = getString(R.string.cant_open_file) + ":\n" + error.getMessage();
                    Toast.makeText(HexTableActivity.this, msg, Toast.LENGTH_LONG).show();
                }
            }
        }

        protected Object doInBackground(Object[] objects) {
            return openInBackground((String[]) objects);
        }

        protected void onPostExecute(Object o) {
            onFileOpened((FileProvider) o);
        }
    }

    /**
     * Finds or replaces a byte pattern starting from the table's data pointer, forward or
     * backward, on a background thread.
     */
    private class SearchTask extends ProgressTask {

        private final byte[] searchPattern;

        private final byte[] replacePattern;

        /**
         * Captured on the main thread when the task is built, so the search starts from where the
         * table was when the dialog closed.
         */
        private final long startPointer;

        private final boolean forward;

        private final boolean replaceAll;

        /**
         * Volatile because the loop increments it on the background thread while showReplaceCount
         * and onSearchFinished read it on the main thread.
         */
        private volatile int replaceCount;

        SearchTask(boolean forward, boolean replaceAll, byte[] searchPattern, byte[] replacePattern) {
            super(HexTableActivity.this, HexTableActivity.this.getString(replacePattern == null ? R.string.search : R.string.replace), false);
            this.searchPattern = searchPattern;
            this.replacePattern = replacePattern;
            this.forward = forward;
            this.replaceAll = replaceAll;
            startPointer = getCurrentFragment().getTable().getDataPointer();
        }

        private void showReplaceCount() {
            setMessage(String.format(getString(R.string.replaced_occurences), replaceCount));
        }

        protected SkipBlock searchInBackground(Void... params) {
            SkipBlock result = null;
            // No replace pattern: a single find. Without replaceAll, a single replace. In both
            // cases the found block is the result.
            if (replacePattern == null) {
                result = getCurrentFragment().find(startPointer, searchPattern, forward);
            } else {
                if (!replaceAll) {
                    result = getCurrentFragment().replace(startPointer, searchPattern, replacePattern, forward);
                } else {
                    SkipBlock currentResult = null;
                    // Each pass starts just past the last replacement. For example, going forward
                    // after a match at 0x10 to 0x14, the next search starts at 0x14. The loop ends
                    // when replace returns null, and result stays null in this branch.
                    do {
                        // Continue past the previous replacement, in the search's direction
                        long startPoint = currentResult == null ? startPointer : (forward ? currentResult.getEndPosition() : currentResult.getStartPosition());
                        currentResult = getCurrentFragment().replace(startPoint, searchPattern, replacePattern, forward);
                        if (currentResult != null) {
                            runOnUiThread(this::showReplaceCount);
                            replaceCount += 1;
                        }
                    } while (currentResult != null);
                }
            }
            return result;
        }

        protected void onSearchFinished(final SkipBlock result) {
            super.onPostExecute(result);
            // Only the replace-all loop leaves result null after replacing, so a positive count
            // shows the total instead of "not found".
            if (result == null && replaceAll && replaceCount > 0) {
                Toast.makeText(context, String.format(getString(R.string.made_replaces), replaceCount), Toast.LENGTH_SHORT).show();
            } else {
                if (result != null) {
                    Toast.makeText(context, context.getString(R.string.find_at) + " : " + "(#" + Long.toHexString(result.getStartPosition()) + ")", Toast.LENGTH_SHORT).show();
                    final HexTable table = getCurrentTable();
                    // Marking and scrolling are posted to the table so they run after the progress
                    // dialog's dismissal, whose listener refreshes the table.
                    table.post(() -> {
                        table.setMarkedSection(result);
                        table.scrollToOffset(result.getStartPosition());
                    });
                } else {
                    Toast.makeText(context, R.string.not_found, Toast.LENGTH_SHORT).show();
                }
            }
        }

        protected Object doInBackground(Object[] objects) {
            return searchInBackground((Void[]) objects);
        }

        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            getCurrentTable().refresh();
        }

        protected void onPostExecute(Object o) {
            onSearchFinished((SkipBlock) o);
        }
    }

    /**
     * Saves the current document in place, or writes a copy to a new path. Progress reports from
     * the provider are passed to the progress dialog, and cancelling tells the provider to stop.
     */
    private class SaveFileTask extends ProgressTask {

        FileProvider document;

        SaveFileTask() {
            super(HexTableActivity.this, HexTableActivity.this.getString(R.string.saving_process), true);
            // The document is fixed when the task is built, so switching tabs during the save does
            // not change which file is written.
            document = getCurrentDocument();
        }

        protected void onSaved(Map<String, String> result) {
            super.onPostExecute(result);
            if (result.containsKey("error")) {
                Toast.makeText(HexTableActivity.this, HexTableActivity.this.getString(R.string.file_not_saved) + ":\n" + result.get("error"), Toast.LENGTH_SHORT).show();
            } else if (!result.containsKey("file_name")) {
                throw new IllegalStateException("We got a problem here!");
            } else {
                String fileName = result.get("file_name");
                // A null name means an in-place save, for example from the Save menu item; a
                // different name means a copy was written and it is opened as its own tab.
                if (fileName != null) {
                    Toast.makeText(HexTableActivity.this, HexTableActivity.this.getString(R.string.file_saved) + ":\n" + fileName, Toast.LENGTH_SHORT).show();
                    if (!fileName.equals(getCurrentDocument().getFileName())) {
                        openFile(fileName);
                    }
                } else {
                    Toast.makeText(HexTableActivity.this, HexTableActivity.this.getString(R.string.file_saved), Toast.LENGTH_SHORT).show();
                }
            }
        }

        protected Map<String, String> saveInBackground(String... params) {
            String newFileName = null;
            // Exactly one parameter names the target; the empty array from the Save item leaves it
            // null.
            if (params.length == 1) {
                newFileName = params[0];
            }
            document.setProgressListener(progress -> publishProgress(progress));
            Map<String, String> result = new HashMap<String, String>();
            try {
                // Saving under the document's own name also counts as in place, so only a
                // different path copies the provider onto a new file.
                if (newFileName == null || newFileName.equals(document.getFileName())) {
                    document.save();
                } else {
                    try {
                        FileProvider newProvider = new FileProvider(document);
                        newProvider.setFile(new File(newFileName));
                        newProvider.write();
                    } catch (IOException e) {
                        e.printStackTrace();
                        result.put("error", e.getMessage());
                    }
                }
                // Put even after a caught IOException, beside the "error" key; onSaved checks
                // "error" first.
                result.put("file_name", newFileName);
            } catch (BlockException e) {
                e.printStackTrace();
                result.put("error", e.getMessage());
            }
            return result;
        }

        /**
         * Cancellation is passed to the document, which was given as the task's target at
         * construction.
         */
        protected void onCancelled() {
            super.onCancelled();
            if (document != null) {
                document.cancel();
                Toast.makeText(HexTableActivity.this, HexTableActivity.this.getString(R.string.save_cancelled), Toast.LENGTH_LONG).show();
            }
        }

        protected Object doInBackground(Object[] objects) {
            return saveInBackground((String[]) objects);
        }

        @SuppressWarnings("unchecked")
        protected void onPostExecute(Object o) {
            onSaved((Map<String, String>) o);
        }
    }
}
