/*
 * Lists directories through RootHelper and returns a chosen path. navigateTo builds a sorted list
 * with root and parent entries, rolls back on failure and shows it through showFiles. A tap on a
 * directory navigates and a tap on a file calls returnSelection, which notifies a target fragment
 * via the handler or sets an activity result and finishes. currentPath is the shared position;
 * settings, pathLabel, resultCode and defaultName must be set before initialize. The search menu
 * item filters the adapter, and the create dialog either returns a new file path or makes a
 * directory.
 */
package tuba.tools.browser;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.view.MenuItemCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import hex.tools.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tuba.tools.util.DisplayUtils;
import tuba.tools.files.FileComparator;
import tuba.tools.files.FileItem;
import tuba.tools.files.FileListAdapter;
import tuba.tools.settings.SettingsStore;
import tuba.tools.shell.RootHelper;

public class FileBrowserFragment extends ListFragment {
	/**
	 * initialize overwrites this with the saved directory or rootDir.
	 */
	private volatile String currentPath = rootDir;


	TextView pathLabel;
	/**
	 * Result code passed to setResult when the selection goes back to the host activity.
	 */
	int resultCode;
	String defaultName;
	private ArrayList<FileItem> files;
	/**
	 * Static and set by every constructor call, so all instances share the last value resolved.
	 */
	static String rootDir;
	private PopupWindow popup;
	SettingsStore settings;
	/**
	 * Directory shown when initialize ran; navigateUp returns false there so back leaves the
	 * browser.
	 */
	private String shownPath;
	private interface FileSelectListener {
		public void onFileSelected(String path, int requestCode);
	}

	/**
	 * Delivers the selected path to the target fragment, which is cast to
	 * {@link FileSelectListener} from {@link Message#obj}.
	 */
	private static final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String path = msg.getData().getString("file_name");
			FileSelectListener listener = (FileSelectListener) msg.obj;
			// arg1 carries the target request code taken in returnSelection.
			listener.onFileSelected(path, msg.arg1);
		}
	};
	private Menu menu;

	/**
	 * Called on the click event of the Ok button of the create dialog.
	 *
	 * @param view
	 *            The dialog view
	 * @param dialog
	 *            The dialog interface
	 * @param which
	 *            The click action
	 */
	final void onCreateConfirmed(View view, DialogInterface dialog, int which) {
		// A file name is returned as the selection without being created, while a directory is
		// created and then the current listing is reloaded. For example, currentPath "/sdcard" and
		// name "a.bin" return "/sdcard/a.bin". An empty name does nothing, but the dialog still
		// closes.
		RadioGroup group = (RadioGroup) view.findViewById(R.id.create_group);

		try {
			RootHelper rootHelper =  RootHelper.getInstance();
			int id = group.getCheckedRadioButtonId();
			if (id == R.id.file_radio) {
				String name = ((TextView) view.findViewById(R.id.file_name))
						.getText().toString();
				if(!TextUtils.isEmpty(name))
					returnSelection(currentPath + "/" + name);
			} else if (id == R.id.dir_radio) {
				String name = ((TextView) view.findViewById(R.id.file_name))
						.getText().toString();
				if(!TextUtils.isEmpty(name)){
					rootHelper.createNewDirectory(getActivity(), currentPath + "/" + name);
					navigateTo(currentPath);
				}
			}

		} catch (IOException e) {
			// IOException from RootHelper, including directory creation, is shown as a toast.
			Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG)
					.show();
			e.printStackTrace();
		}
	}

	/**
	 * Any touch dismisses the popup and is consumed.
	 */
	final boolean onPopupTouch(View v, MotionEvent event) {
		if (popup != null) {
			popup.dismiss();
			popup = null;
		}
		return true;
	}

	final boolean showItemPopup(AdapterView< ? > parent, View itemView, int pos,
			long id) {
		// Dismisses any earlier popup so only one is open.
		if (popup != null) {
			popup.dismiss();
			popup = null;

		}
		final View popupView = LayoutInflater.from(getActivity())
				.inflate(R.layout.popup, null);
		FileItem item = (FileItem) getListAdapter().getItem(pos);
		((TextView) popupView.findViewById(R.id.popupText)).setText(item.getDisplayName());
		popup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		popup.setOutsideTouchable(true);
		popup.setTouchable(true);

		popup.setBackgroundDrawable(new BitmapDrawable());
		popup.setTouchInterceptor(this::onPopupTouch);
		// Shifts the popup 16dp right and 70dp up from the bottom of the pressed row, so it sits
		// over the row.
		int offset = (int) DisplayUtils.dpToPx(16.0f, getActivity());
		popup.showAsDropDown(itemView, offset, (int) DisplayUtils.dpToPx(-70.0f,
				getActivity()));

		return true;
	}

	/**
	 * @param dialog Dialog to dismiss
	 * @param which Click action of this click event
	 */
	static void dismissDialog(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

	private void showCreateDialog() {
		final View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.create_new_file, null);
		((EditText)view.findViewById(R.id.file_name)).setText(defaultName);
		new AlertDialog.Builder(getActivity()).setView(view).setTitle(R.string.create)
				.setPositiveButton(android.R.string.ok, (dialog, which) -> onCreateConfirmed(view, dialog, which))
				.setNegativeButton(android.R.string.cancel, FileBrowserFragment::dismissDialog).create()
				.show();
	}

	private void returnSelection(String path) {
		Fragment target = getTargetFragment();
		// A target that is not a FileSelectListener falls through to the activity-result path.
		if (null != target && target instanceof FileSelectListener) {
			// handle file select with the handler, casting the target fragment
			// as listener
			Message msg = handler.obtainMessage();
			msg.obj = target;
			msg.arg1 = getTargetRequestCode();
			Bundle b = new Bundle();
			b.putString("file_name", path);
			msg.setData(b);
			// The listener runs later, when the handler processes the message, after the back
			// stack pop below has been requested.
			handler.sendMessage(msg);
			// once the message is sent, the fragment can be closed
			getFragmentManager().popBackStack();
		} else {
			// return with intent
			if(getActivity().getIntent().getExtras() != null){
				Intent i = new Intent();
				i.putExtra("file_name", path);
				getActivity().setResult(resultCode, i);
			}
			
			((FileBrowserActivity)getActivity()).markFileChosen();
			getActivity().finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Retaining the instance keeps the adapter across recreation, so initialize does not list
		// again and setupFragment finds the fragment.
		setRetainInstance(true);
	}
	
	@SuppressLint("SdCardPath")
	public FileBrowserFragment() {
		super();
		try {
			rootDir = Environment.getExternalStorageDirectory().getPath();
		} catch (Throwable e) {
			rootDir = "/sdcard";
		}
	}

	/**
	 * Restores the last directory, starts the terminal if needed and shows
	 * the file list.
	 */
	public void initialize() {
		// retrieve our saved preference to this directory
		currentPath = settings.lastDirectory().get();
		// No saved directory means starting at rootDir.
		if(TextUtils.isEmpty(currentPath))
			currentPath = rootDir;
		try {
			// Starts the terminal only if none exists, passing the root-access setting; an
			// IOException is only logged.
			if (!RootHelper.getInstance().isHasTerminal()) {
					RootHelper.getInstance().startTerminal(getActivity(),
							settings.rootAccess().get());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		getListView().setOnItemLongClickListener(
				this::showItemPopup);

		setEmptyText(getString(R.string.no_data));
		pathLabel.setText(" > "+currentPath);
		shownPath = currentPath;
		// A retained adapter already holds a listing, so only a fresh fragment lists currentPath.
		if (getListAdapter() == null) {
			navigateTo(currentPath);
		}
	}

	/**
	 * Navigates to the given path.
	 *
	 * @param path
	 *            The path of the directory to navigate to.
	 */
	void navigateTo(final String path) {
		// Hides the list while loading; showFiles or showError shows it again.
		setListVisible(false);
		// Kept for rollback, since currentPath changes only after listing succeeds.
		final String previousPath = currentPath;
		ArrayList<FileItem> fileList = new ArrayList<FileItem>();

		try {
			List<File> files = RootHelper.getInstance().listFiles(
					getActivity() , path );
			currentPath = path;
			// Every directory except "/" gets a root entry and a parent entry. For
			// "/sdcard/Download" these are "/" and "/sdcard".
			if (!currentPath.equals("/")) {
				fileList.add(new FileItem("/", FileItem.FileType.ROOT_FILE));
				fileList.add(new FileItem(new File(currentPath).getParent(),
						FileItem.FileType.PARENT_FILE));
			}
			// Saved before the entries are added, so the next initialize reopens this directory.
			settings.lastDirectory().put(currentPath);
			for (File file : files) {
					fileList.add(new FileItem(file));
			}
			// FileComparator decides where the root and parent entries land among the files.
			Collections.sort(fileList, new FileComparator());
			showFiles(fileList);
		} catch (Throwable e) {
			e.printStackTrace();
			showError(e.getMessage());
			// From "/sdcard", a failure on "/data" returns to "/sdcard". A failure on the current
			// path itself drops to rootDir.
			if (previousPath.equals(path)) {
				// if the previous path is the same as this one, we have
				// NO permission to current dir, back to root
				currentPath = rootDir;
			} else {
				// if not, we roll back to the previous path
				currentPath = previousPath;
			}
			// The path that just failed is not tried again, so an unlistable root ends here.
			if (!currentPath.equals(path))
				navigateTo(currentPath);
		}
	}

	void showFiles(ArrayList<FileItem> files) {
		// Skips UI work when the fragment is detached, since navigateTo may run then.
		if (getActivity() == null)
			return;

		setListShown(true);

		// Kept so navigateUp can find the parent entry.
		this.files = files;
		pathLabel.setText(" > "+currentPath);
		// Each listing gets a new adapter, which also drops any active filter.
		setListAdapter(new FileListAdapter(getActivity(), files));
	}

	public void setListVisible(boolean visible) {

		if(getActivity() == null)
			return;
		
		
		setListShown(visible);
	}

	void showError(String msg) {
		if(getActivity() == null)
			return;
		setListShown(true);
		Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * @return {@code true} if event was consumed, else {@code false}
	 */
	public boolean navigateUp() {
		FileListAdapter adapter = (FileListAdapter) getListAdapter();
		// Returns false at the starting directory. Otherwise it moves to the parent entry: started
		// at "/sdcard" and now at "/sdcard/a/b", back goes to "/sdcard/a". At "/" there is no
		// parent entry, so it also returns false.
		if (adapter == null || currentPath.equals(shownPath)) {
			return false;
		} else {
			for (FileItem file : files) {
				if (file.isParent()) {
					navigateTo(file.getFile().getAbsolutePath());
					return true;
				}
			}
			return false;
		}

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.selectfilemenu, menu);
		MenuItem searchItem = menu.findItem(R.id.search_file_item);

		// Expanding attaches the filter watcher and opens the keyboard; collapsing removes it,
		// resets the filter and hides the keyboard.
		MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				EditText filterText = (EditText) MenuItemCompat.getActionView(item);
				filterText.addTextChangedListener(filterWatcher);
				filterText.requestFocus();
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				EditText filterText = (EditText) MenuItemCompat.getActionView(item);
				filterText.removeTextChangedListener(filterWatcher);
				// The watcher is removed first, so clearing the text does not filter; the explicit
				// empty filter restores the full list.
				filterText.setText(null);
				if(getListAdapter() != null)
				((FileListAdapter)getListAdapter()).getFilter().filter("");
				filterText.clearFocus();
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(filterText.getWindowToken(), 0);
				return true;
			}
		});

		// Stored so item clicks and onPause can collapse the search view.
		this.menu = menu;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.file_choiser, container,
				false);
		if (root != null) {
			ViewGroup insert = (ViewGroup) root.findViewById(R.id.container);
			// Puts the ListFragment's own view inside the custom layout's container, so
			// setListShown and setEmptyText still work.
			insert.addView(super.onCreateView(inflater, container,
					savedInstanceState));
		}
		return root;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Root and parent entries are directories too, so they navigate like any folder.
		File f = ((FileItem) getListAdapter().getItem(position)).getFile();
		if(menu != null)
			MenuItemCompat.collapseActionView(menu.findItem(R.id.search_file_item));
		if (f.isDirectory()) {
			navigateTo(f.getAbsolutePath());
		} else {
			returnSelection(f.getAbsolutePath());
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int id = menuItem.getItemId();
		if (id == R.id.add_item) {
			FileListAdapter adapter = (FileListAdapter) getListAdapter();
			// The dialog only opens once a listing exists; the item is consumed either way.
			if (adapter != null) {
				showCreateDialog();
			}
			return true;
		}

		return false;
	}

	@Override
	public void onPause() {
		// Collapses search on pause so the watcher is removed and the keyboard is hidden.
		if(menu != null)
			MenuItemCompat.collapseActionView(menu.findItem(R.id.search_file_item));
		super.onPause();
	}
	
	private TextWatcher filterWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Filters the current adapter on each text change.
			FileListAdapter adapter = (FileListAdapter) getListAdapter();
			if (adapter != null)
				adapter.getFilter().filter(s);
		}
	};
}
