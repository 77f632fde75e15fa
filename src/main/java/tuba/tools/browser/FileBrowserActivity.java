/*
 * Hosts the file browser: checkPermissions either requests write access to external storage or
 * goes straight to setupFragment, and the permission callback re-enters setupFragment on the UI
 * thread. setupFragment adds the browser fragment once and fills the toolbar from the "title"
 * extra. Back presses go to the fragment's navigateUp first. requestCode and fileName must be set
 * before checkPermissions runs, because setupFragment copies them into the fragment.
 */
package tuba.tools.browser;

import android.Manifest;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import hex.tools.R;

import tuba.tools.HexApp_;
import tuba.tools.files.PermissionUtils;
import tuba.tools.ui.BaseActivity;

public class FileBrowserActivity extends BaseActivity implements
		ActivityCompat.OnRequestPermissionsResultCallback {

	/**
	 * Passed to the fragment builder; the shown subclasses read it from the "code" extra.
	 */
	int requestCode;

	String fileName;

	protected boolean fileChosen;

	void checkPermissions() 
	{
		if (!PermissionUtils.hasPermissions(this,
				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE })) 
		{
			PermissionUtils.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE });
		} 
		else {
			setupFragment();
		}
	}
	
	void setupFragment() {
		
		// Checking for an existing fragment keeps a second setupFragment call, such as a retained
		// fragment after recreation, from stacking a duplicate.
		if(getSupportFragmentManager().findFragmentById(R.id.main_layout) == null){
			FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();
			
			
			Fragment fragment = FileBrowserFragmentFactory
					.builder()
					.requestCode(requestCode)
					.fileName(fileName)
					.build();
			transaction.add(R.id.main_layout, fragment, "FileBrowser");
			// Unlike commit, this does not throw if the activity state is already saved.
			transaction.commitAllowingStateLoss();
		}

		toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
		
		Bundle extras = getIntent().getExtras();
		if(extras != null && extras.getString("title") != null){
			toolbar.setTitle(extras.getString("title"));
		}else{
			toolbar.setTitle(R.string.select_file);
		}
		// The toolbar carries the fragment's menu (search, create); setSupportActionBar takes
		// the title set above and replaces the navigation listener, which is set after it.
		setSupportActionBar(toolbar);
		toolbar.setNavigationOnClickListener(view -> finish());
		
	}
	
	

	@Override
	public void onBackPressed() {
		FileBrowserFragment fragment = (FileBrowserFragment) getSupportFragmentManager()
				.findFragmentByTag("FileBrowser");
		// A null fragment or a false result means the fragment did not use the back press, so the
		// default handling finishes the activity.
		if (fragment == null || !fragment.navigateUp()) {
			super.onBackPressed();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		// setupFragment runs whether or not permission was granted, since grantResults is not
		// read.
		runOnUiThread(this::setupFragment);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		HexApp_.getInstance().trackScreen("FileBrowserActivity");
	}
	
	/**
	 * Called by the fragment's returnSelection just before it finishes the activity.
	 */
	public void markFileChosen() {
		fileChosen = true;
	}

}
