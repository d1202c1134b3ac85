package com.melvera.SmartGPS;

/**
 * One entry of a menu list: an icon and a name.
 */
final class MenuListItem {
	private final int mIconId;
	private final String mName;

	public MenuListItem(final int iconId, final String name) {
		mIconId = iconId;
		mName = name;
	}

	public int getIconId() {
		return mIconId;
	}

	public String getName() {
		return mName;
	}
}
