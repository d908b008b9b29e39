/*
 * Stand-in for ActionBarSherlock's SherlockActivity, built on the platform Activity and its
 * ActionBar: the options menu callbacks reach the screens with Sherlock menu types.
 */
package com.actionbarsherlock.app;

import android.app.ActionBar;
import android.app.Activity;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public class SherlockActivity extends Activity {
	public ActionBar getSupportActionBar() {
		return getActionBar();
	}

	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		return onCreateOptionsMenu(new MenuWrapper(menu));
	}

	@Override
	public boolean onPrepareOptionsMenu(android.view.Menu menu) {
		return onPrepareOptionsMenu(new MenuWrapper(menu));
	}

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		return onOptionsItemSelected(new MenuWrapper.Item(item));
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}
}
