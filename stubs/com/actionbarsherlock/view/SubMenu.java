/*
 * Stand-in for ActionBarSherlock's SubMenu: the members the screens call, answered by the
 * platform sub-menu.
 */
package com.actionbarsherlock.view;

public interface SubMenu extends Menu {
	SubMenu setIcon(int iconRes);

	MenuItem getItem();
}
