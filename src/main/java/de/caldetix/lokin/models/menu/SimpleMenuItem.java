/*
 * Menu entry of kind SIMPLE_MENU_ITEM; it only forwards its text, fragment and identifier to
 * BaseMenuItem.
 */
package de.caldetix.lokin.models.menu;

import de.caldetix.lokin.helpers.FragmentHelper;
import de.caldetix.lokin.models.FragmentUI;

public class SimpleMenuItem extends BaseMenuItem {

    public SimpleMenuItem(String menuText, FragmentUI f, FragmentHelper.mFragments identifier) {
        super(MenuTypes.SIMPLE_MENU_ITEM, menuText, f, identifier);
    }

}
