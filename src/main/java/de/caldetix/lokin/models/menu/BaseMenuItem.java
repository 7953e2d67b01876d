/*
 * Describes one menu entry: its kind from MenuTypes, its display text, the FragmentUI it opens,
 * and a FragmentHelper.mFragments identifier. Subclasses fix the kind through the constructor, and
 * since mType has no setter, the kind never changes after creation.
 */
package de.caldetix.lokin.models.menu;

import de.caldetix.lokin.helpers.FragmentHelper;
import de.caldetix.lokin.models.FragmentUI;

public class BaseMenuItem {

    private MenuTypes mType;

    private String mMenuText;

    private FragmentUI mLinkedFragment;

	/**
	 * Unlike the fragment and the text, this identifier has no setter and stays as given at
	 * construction.
	 */
	private FragmentHelper.mFragments identifier;

    public BaseMenuItem(MenuTypes type, String menuText, FragmentUI f, FragmentHelper.mFragments identifier) {
        this.mType = type;
        this.mMenuText = menuText;
        this.mLinkedFragment = f;
	    this.identifier = identifier;
    }

    public MenuTypes getMenuItemType() {
        return mType;
    }

    public FragmentUI getLinkedFragment() {
        return mLinkedFragment;
    }

    public void setLinkedFragment(FragmentUI linkedFragment) {
        this.mLinkedFragment = linkedFragment;
    }

	public String getMenuText() {
        return mMenuText;
    }

    public FragmentHelper.mFragments getIdentifier() {
        return identifier;
    }

    public void setMenuText(String menuText) {
        this.mMenuText = menuText;
    }

    /**
     * Kinds returned by getMenuItemType; the subclasses here pass ICON_MENU_ITEM, SIMPLE_MENU_ITEM
     * and USER_STATE.
     */
    public enum MenuTypes {
        USER_STATE,
        ICON_MENU_ITEM,
        SIMPLE_MENU_ITEM,
        CHAT_MENU_ITEM
    }

}
