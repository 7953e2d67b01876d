/*
 * Menu entry of kind ICON_MENU_ITEM that also carries an icon resource id; it passes its other
 * values unchanged to BaseMenuItem.
 */
package de.caldetix.lokin.models.menu;

import de.caldetix.lokin.helpers.FragmentHelper;
import de.caldetix.lokin.models.FragmentUI;

public class IconMenuItem extends BaseMenuItem {

	/**
	 * Icon resource id given at construction; it has no setter.
	 */
	private int mIconResourceId;

    public IconMenuItem(String menuText, int iconResourceId, FragmentUI f, FragmentHelper.mFragments identifier) {
        super(MenuTypes.ICON_MENU_ITEM, menuText, f, identifier);
        mIconResourceId = iconResourceId;
    }

    public int getIconResourceId() {
        return mIconResourceId;
    }

}
