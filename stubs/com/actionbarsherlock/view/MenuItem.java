/*
 * Stand-in for ActionBarSherlock's MenuItem: the members the screens call, answered by the
 * platform menu item.
 */
package com.actionbarsherlock.view;

public interface MenuItem {
	int SHOW_AS_ACTION_ALWAYS = android.view.MenuItem.SHOW_AS_ACTION_ALWAYS;
	int SHOW_AS_ACTION_WITH_TEXT = android.view.MenuItem.SHOW_AS_ACTION_WITH_TEXT;

	int getItemId();

	CharSequence getTitle();

	MenuItem setIcon(int iconRes);

	MenuItem setChecked(boolean checked);

	void setShowAsAction(int actionEnum);
}
