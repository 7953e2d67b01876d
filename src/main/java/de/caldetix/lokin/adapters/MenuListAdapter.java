/*
 * Builds the side menu rows from a list of menu items, choosing a layout per item type and caching
 * one inflated row per identifier so each item keeps its own view across getView calls. The
 * user-state row fills itself asynchronously: for a registered user it fetches the current user
 * through UserManager, then sets the name, a profile fragment link and the avatar; otherwise it
 * shows the login texts and links the onboarding screen. resetUserMenuItem reuses that cached row
 * to restore the logged-out look and closes the drawer, so it depends on getView having built the
 * row first.
 */
package de.caldetix.lokin.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.caldetix.lokin.R;
import de.caldetix.lokin.fragments.ProfilePagerFragment;
import de.caldetix.lokin.fragments.UserOnBoardingScreen;
import de.caldetix.lokin.helpers.FragmentHelper;
import de.caldetix.lokin.helpers.ImageLoadHelper;
import de.caldetix.lokin.managers.QuickbloxManager;
import de.caldetix.lokin.managers.UserManager;
import de.caldetix.lokin.models.FragmentUI;
import de.caldetix.lokin.models.User;
import de.caldetix.lokin.models.menu.BaseMenuItem;
import de.caldetix.lokin.models.menu.IconMenuItem;
import de.caldetix.lokin.models.menu.SimpleMenuItem;
import de.caldetix.lokin.models.menu.UserStateMenuItem;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adapter for the Sidemenu
 *
 */
public class MenuListAdapter extends ArrayAdapter<BaseMenuItem> {
    private final Context context;
    private final ArrayList<BaseMenuItem> values;
    /**
     * Cache of inflated rows keyed by menu identifier; a row is created on its first request and
     * returned for every later position whose item has the same identifier, while the convertView
     * offered by the list is ignored.
     */
    private HashMap<FragmentHelper.mFragments, View> myItemViews;

    /**
     * Instantiates a new Menu list adapter.
     *
     * @param context the context
     * @param values  All menu item elements
     */
    public MenuListAdapter(Context context, ArrayList<BaseMenuItem> values) {
        // The layout given to the superclass is only a default; getView inflates its own layout
        // per item type and never asks the superclass for a view.
        super(context, R.layout.part_icon_menu_item, values);
        this.context = context;
        this.values = values;
        this.myItemViews = new HashMap<FragmentHelper.mFragments, View>();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = null;
        // Dispatches on the item's type tag, and the cast in each case relies on that tag matching
        // the item's subclass. A type not handled below leaves rowView null, which is then
        // returned.
        switch (this.values.get(position).getMenuItemType()) {

            case ICON_MENU_ITEM:
                final IconMenuItem currentIconItem = (IconMenuItem) this.values.get(position);
                LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflates only when no row is cached for this identifier, so two items sharing an
                // identifier would share one View.
                if (myItemViews.get(currentIconItem.getIdentifier()) == null) {
                    myItemViews.put(currentIconItem.getIdentifier(),
                            inflater.inflate(R.layout.part_icon_menu_item, parent, false));
                }
                rowView = myItemViews.get(currentIconItem.getIdentifier());
                final ImageView pic = (ImageView) rowView.findViewById(R.id.item_menu_icon);
                // Icon and text are set again on every call, so a cached row always shows the
                // item's current values.
                pic.setImageResource(currentIconItem.getIconResourceId());
                final TextView text = (TextView) rowView.findViewById(R.id.item_menu_text);
                text.setText(currentIconItem.getMenuText());
                break;

            case SIMPLE_MENU_ITEM:
                final SimpleMenuItem currentSimpleItem = (SimpleMenuItem) this.values.get(position);
                LayoutInflater inflater2 = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (myItemViews.get(currentSimpleItem.getIdentifier()) == null) {
                    myItemViews.put(currentSimpleItem.getIdentifier(),
                            inflater2.inflate(R.layout.part_simple_menu_item, parent, false));
                }
                rowView = myItemViews.get(currentSimpleItem.getIdentifier());
                final TextView text2 = (TextView) rowView.findViewById(R.id.item_menu_text);
                text2.setText(currentSimpleItem.getMenuText());
                break;

            case USER_STATE:
                final UserStateMenuItem currentUserItem = (UserStateMenuItem) this.values.get(position);
                LayoutInflater inflater3 = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (myItemViews.get(currentUserItem.getIdentifier()) == null) {
                    myItemViews.put(currentUserItem.getIdentifier(),
                            inflater3.inflate(R.layout.part_sidemenu_user_state, parent, false));
                }
                rowView = myItemViews.get(currentUserItem.getIdentifier());
                final ImageView avatar = (ImageView) rowView.findViewById(R.id.part_user_state_avatar);
                final TextView userName = (TextView) rowView.findViewById(R.id.part_user_state_username);
                final TextView subText = (TextView) rowView.findViewById(R.id.part_user_state_subtext);
                // The white filter tints the placeholder until the avatar loads; only onSuccess
                // clears it, so a failed load keeps the tint.
                avatar.setColorFilter(0xffffffff);
                // What's the state of the user?
                if (UserManager.getInstance().getUserState() != UserManager.UserState.UNREGISTERED) {
                    // Each getView call starts a new lookup; the callback writes into views
                    // captured from the cached row and points the item's linked fragment at the
                    // loaded user's profile. If no user is found, the row keeps what it showed
                    // before.
                    UserManager.getInstance().getUser(UserManager.getInstance().getCurrentUserId(), new QuickbloxManager.IUserReady() {
                        @Override
                        public void onUserReady(User user) {
                            userName.setText(user.getName());
                            currentUserItem.setLinkedFragment(new FragmentUI(ProfilePagerFragment.newInstance(user.getId()), user.getName()));
                            subText.setText(context.getResources().getString(R.string.sidemenu_user_show_profile));
                            ImageLoadHelper.loadImage(user.getAvatarUrl(), avatar, R.drawable.avatar_50, new ImageLoadHelper.ImageReady() {
                                @Override
                                public void onSuccess() {
                                    avatar.clearColorFilter();
                                }

                                @Override
                                public void onError() {

                                }
                            });
                        }

                        @Override
                        public void onNoUserFound() {

                        }
                    });
                } else {
                    // For an unregistered user the onboarding screen becomes the item's target and
                    // the login texts are set at once, without any lookup.
                    currentUserItem.setLinkedFragment(new FragmentUI(UserOnBoardingScreen.newInstance(null), "Anmelden"));
                    avatar.setImageResource(R.drawable.avatar_50);
                    subText.setText(context.getResources().getString(R.string.login_text));
                    userName.setText(context.getResources().getString(R.string.sidemenu_user_my_profile));
                }
                break;
        }
        return rowView;
    }

    /**
     * On User-Login-Screen is needed, we need to set this user screen to its default value
     *
     * @param mActivity the hosting activity
     */
    public void resetUserMenuItem(Activity mActivity) {
        // Looks the user-state item up through FragmentHelper rather than in this adapter's
        // values, and points it back to the onboarding screen.
        FragmentHelper.getInstance().getMenuItemByIdentifier(FragmentHelper.mFragments.USER_STATE).setLinkedFragment(
                new FragmentUI(UserOnBoardingScreen.newInstance(null), "Profil"));
        // Requires getView to have built the user-state row already; otherwise rowView is null and
        // the findViewById calls below throw.
        final View rowView = myItemViews.get(FragmentHelper.mFragments.USER_STATE);
        final ImageView avatar = (ImageView) rowView.findViewById(R.id.part_user_state_avatar);
        final TextView userName = (TextView) rowView.findViewById(R.id.part_user_state_username);
        final TextView subText = (TextView) rowView.findViewById(R.id.part_user_state_subtext);
        avatar.setImageResource(R.drawable.avatar_50);
        subText.setText(this.context.getResources().getString(R.string.login_text));
        userName.setText(context.getResources().getString(R.string.sidemenu_user_my_profile));
        // The activity must contain a DrawerLayout with id drawer_layout; closing it hides the
        // menu once the row is reset.
        DrawerLayout mDrawerLayout = (DrawerLayout) mActivity.findViewById(R.id.drawer_layout);
        mDrawerLayout.closeDrawers();
    }
}
