/*
 * Part of the ActionBarSherlock stand-in: hands the screens' Sherlock menu calls on to the
 * platform menu, sub-menu and items that the Activity is given.
 */
package com.actionbarsherlock.app;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

/**
 * Passes each Sherlock menu call to the held platform menu, and wraps every returned platform item
 * or sub-menu in a new Item or MenuWrapper so screens see only Sherlock types.
 */
class MenuWrapper implements SubMenu {
	private final android.view.Menu menu;

	MenuWrapper(android.view.Menu menu) {
		this.menu = menu;
	}

	public MenuItem add(CharSequence title) {
		return new Item(menu.add(title));
	}

	public MenuItem add(int groupId, int itemId, int order, CharSequence title) {
		return new Item(menu.add(groupId, itemId, order, title));
	}

	public MenuItem add(int groupId, int itemId, int order, int titleRes) {
		return new Item(menu.add(groupId, itemId, order, titleRes));
	}

	public SubMenu addSubMenu(CharSequence title) {
		return new MenuWrapper(menu.addSubMenu(title));
	}

	public void clear() {
		menu.clear();
	}

	public boolean performIdentifierAction(int id, int flags) {
		return menu.performIdentifierAction(id, flags);
	}

	public SubMenu setIcon(int iconRes) {
		((android.view.SubMenu) menu).setIcon(iconRes);
		return this;
	}

	public MenuItem getItem() {
		return new Item(((android.view.SubMenu) menu).getItem());
	}

	static class Item implements MenuItem {
		private final android.view.MenuItem item;

		Item(android.view.MenuItem item) {
			this.item = item;
		}

		public int getItemId() {
			return item.getItemId();
		}

		public CharSequence getTitle() {
			return item.getTitle();
		}

		public MenuItem setIcon(int iconRes) {
			item.setIcon(iconRes);
			return this;
		}

		public MenuItem setChecked(boolean checked) {
			item.setChecked(checked);
			return this;
		}

		public void setShowAsAction(int actionEnum) {
			item.setShowAsAction(actionEnum);
		}
	}
}
