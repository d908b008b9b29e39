/*
 * Stand-in for ActionBarSherlock's Menu (no registry serves ActionBarSherlock as a jar): the
 * members the screens call, answered by the platform menu that SherlockActivity wraps.
 */
package com.actionbarsherlock.view;

public interface Menu {
	int NONE = 0;

	MenuItem add(CharSequence title);

	MenuItem add(int groupId, int itemId, int order, CharSequence title);

	MenuItem add(int groupId, int itemId, int order, int titleRes);

	SubMenu addSubMenu(CharSequence title);

	void clear();

	boolean performIdentifierAction(int id, int flags);
}
