/*
 * Menu entry of kind USER_STATE; it only forwards its text, fragment and identifier to
 * BaseMenuItem.
 */
package de.caldetix.lokin.models.menu;

import de.caldetix.lokin.helpers.FragmentHelper;
import de.caldetix.lokin.models.FragmentUI;

public class UserStateMenuItem extends BaseMenuItem {

    public UserStateMenuItem(String menuText, FragmentUI f, FragmentHelper.mFragments identifier) {
        super(MenuTypes.USER_STATE, menuText, f, identifier);
    }

}
