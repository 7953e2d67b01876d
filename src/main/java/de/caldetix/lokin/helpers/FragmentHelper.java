/*
 * Keeps the navigation drawer's menu items and a stack of FragmentUI screens for the activity's
 * content container, as one shared instance. init must run first, because it builds the menu list
 * and creates the stack that the other methods use. Menu selection goes through loadFragment,
 * which resolves an identifier to its item and hands the linked FragmentUI to
 * pushFragmentToContent. baseFragment sets a new root and empties the stack, while addFragment
 * layers screens on top. The code also reads and resets MainActivity.backStacking to keep the
 * action bar icon and the drawer in step.
 */
package de.caldetix.lokin.helpers;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import de.caldetix.lokin.R;
import de.caldetix.lokin.activities.MainActivity;
import de.caldetix.lokin.fragments.AgbFragment;
import de.caldetix.lokin.fragments.BaseFragment;
import de.caldetix.lokin.fragments.BoardingFragment;
import de.caldetix.lokin.fragments.FAQFragment;
import de.caldetix.lokin.fragments.FeedbackFragment;
import de.caldetix.lokin.fragments.ImpressumFragment;
import de.caldetix.lokin.fragments.LoginFragment;
import de.caldetix.lokin.fragments.LoungeFragment;
import de.caldetix.lokin.fragments.MyPostsFragment;
import de.caldetix.lokin.fragments.NetiquetteFragment;
import de.caldetix.lokin.fragments.NewsFragment;
import de.caldetix.lokin.fragments.PrivacyPolicyFragment;
import de.caldetix.lokin.fragments.RankingFragment;
import de.caldetix.lokin.fragments.SelectLoungeFragment;
import de.caldetix.lokin.fragments.SettingsFragment;
import de.caldetix.lokin.fragments.ShoppingStationFragment;
import de.caldetix.lokin.fragments.TimelineFragment;
import de.caldetix.lokin.fragments.UserFragment;
import de.caldetix.lokin.managers.ConfigManager;
import de.caldetix.lokin.models.FragmentUI;
import de.caldetix.lokin.models.menu.BaseMenuItem;
import de.caldetix.lokin.models.menu.IconMenuItem;
import de.caldetix.lokin.models.menu.SimpleMenuItem;
import de.caldetix.lokin.models.menu.UserStateMenuItem;

import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.Stack;

public class FragmentHelper {
  
  /**
   * Drawer entries in display order; index 2 is the slot where the change-chat item is inserted
   * and removed.
   */
  private ArrayList<BaseMenuItem> mMenuItems;
  /**
   * Screens below the visible one; after a clear-stack push the only entry is the root, and pop or
   * peek give the screen to return to.
   */
  private Stack<FragmentUI> mFragmentStack;
  private FragmentManager mFragmentManager;
  /**
   * Root screen the stack unwinds to; set by both baseFragment overloads and by
   * insertBaseFragment.
   */
  private FragmentUI baseFragment;
  /**
   * Screen last shown; it must be non-null before pushFragmentToContent or isBaseFrgmentOnUi is
   * called, so baseFragment or setCurrentFragment has to run first.
   */
  private FragmentUI currentFragment;
  /**
   * Created once in init and reused, so adding and removing it again keeps the same instance.
   */
  private IconMenuItem mChangeChatItem;
  private static FragmentHelper instance;
  
  /**
   * Lazily creates the single shared instance on the first call; its fields stay null until init
   * runs.
   */
  public static FragmentHelper getInstance(){
    if(instance == null){
      instance = new FragmentHelper();
    }
    return instance;
  }
  
  /**
   * Rebuilds the menu from scratch and creates a new empty stack, so calling it again discards
   * earlier state. The lounge entry appears only when the config enables lounges, which shifts
   * every later index by one. Each item's fragment is created here once and reused on every
   * selection.
   */
  public void init(FragmentManager fm) {
    mChangeChatItem = new IconMenuItem("Zug-Chat wechseln", R.drawable.menu_change_chat_25, null,
        mFragments.ZUGCHAT_WECHSELN);
    mFragmentManager = fm;
    mFragmentStack = new Stack<>();
    mMenuItems = new ArrayList<>();
    // login or user
    mMenuItems.add(new UserStateMenuItem("", new FragmentUI(new LoginFragment(), "Anmelden"),
        mFragments.USER_STATE));
    // my train
    mMenuItems.add(new IconMenuItem("Zug-Chat wählen", R.drawable.assets_menu_train, new FragmentUI(
        new BoardingFragment(), "Bahnhof suchen"), mFragments.MEIN_ZUGCHAT));
    // lounges if enabled
    if (ConfigManager.getInstance().getConfig().isLoungesEnabled())
      mMenuItems.add(new IconMenuItem("Lokin-Lounge", R.drawable.assets_menu_cloud, new FragmentUI(
          new SelectLoungeFragment(), "Lokin-Lounge"), mFragments.LOUNGE));
    
    // shopping menu
    mMenuItems.add(new IconMenuItem("Bahnhofshopping", R.drawable.menu_shopping_25,
        new FragmentUI(new ShoppingStationFragment(), "Bahnhöfe"), mFragments.SHOPPING));
    
    // insert news
    mMenuItems.add(new IconMenuItem("News", R.drawable.menu_news_25, new FragmentUI(
        new NewsFragment(), "Inside Bahn"), mFragments.NEWS));
    
    // insert my posts
    mMenuItems.add(new IconMenuItem("Meine Beiträge", R.drawable.menu_my_posts_25, new FragmentUI(
        new MyPostsFragment(), "Meine Beiträge"), mFragments.MEINE_BEITRAEGE));
    
    // insert users
    mMenuItems
        .add(new IconMenuItem("Nutzer", R.drawable.menu_user_25, new FragmentUI(
            new UserFragment(), "Nutzer"), mFragments.NUTZER));
    
    // insert rankings
    mMenuItems.add(new IconMenuItem("Rankings", R.drawable.menu_ranking_25, new FragmentUI(
        new RankingFragment(), "Rankings"), mFragments.RANKINGS));
    // insert settings
    mMenuItems.add(new SimpleMenuItem("Einstellungen",
        new FragmentUI(new SettingsFragment(), "Einstellungen"), mFragments.EINSTELLUNGEN));
    // insert faq
    mMenuItems.add(new SimpleMenuItem("FAQ", new FragmentUI(new FAQFragment(), "FAQ"),
        mFragments.FAQ));
    // insert feedback
    mMenuItems
        .add(new SimpleMenuItem("Feedback", new FragmentUI(new FeedbackFragment(), "Feedback"),
            mFragments.FEEDBACK));
    // insert Impressum
    mMenuItems.add(new SimpleMenuItem("Impressum", new FragmentUI(new ImpressumFragment(),
        "Impressum"), mFragments.IMPRESSUM));
    // insert Datenschutz
    mMenuItems.add(new SimpleMenuItem("Datenschutz", new FragmentUI(new PrivacyPolicyFragment(),
        "Datenschutz"), mFragments.DATENSCHUTZ));
    // insert AGB
    mMenuItems.add(new SimpleMenuItem("AGB", new FragmentUI(new AgbFragment(), "AGB"),
        mFragments.AGB));
    // insert net
    mMenuItems.add(new SimpleMenuItem("Netiquette", new FragmentUI(new NetiquetteFragment(),
        "Netiquette"), mFragments.NET));
  }
  
  private FragmentHelper() {
    
  }
  
  /**
   * Finds the first menu item with this identifier and shows its linked fragment with clearStack
   * true, which leaves the root as the only stack entry; an unknown identifier does nothing. In
   * back-stacking mode it first sets the ARROW icon state, clears the flag and releases the drawer
   * menu.
   */
  public void loadFragment(MainActivity activity, mFragments fragment) {
    for (BaseMenuItem i : mMenuItems) {
      if (i.getIdentifier() == fragment) {
        if (MainActivity.backStacking == true) {
          NavigationHelper.getInstance().toggleActionBarIcon(activity,
              NavigationHelper.ActionDrawableState.ARROW, true);
          MainActivity.backStacking = false;
          activity.mNavigationDrawerFragment.releaseMenu();
        }
        
        // The fourth argument has no effect on the clearStack path, which always replaces the
        // container.
        pushFragmentToContent(activity, i.getLinkedFragment(), true, true);
        break;
      }
    }
  }
  
  /**
   * Linear search by identifier that returns null when nothing matches, for example LOUNGE when
   * lounges are disabled, or ZUGCHAT_WECHSELN before addChangeChatItem has run.
   */
  public BaseMenuItem getMenuItemByIdentifier(mFragments fragment) {
    
    for (BaseMenuItem i : mMenuItems) {
      if (i.getIdentifier() == fragment) {
        return i;
      }
    }
    return null;
  }
  
  /**
   * Makes the given fragment the root: it replaces the container, sets the title, points both root
   * and current at one new FragmentUI and empties the stack. The title also serves as the fragment
   * tag.
   */
  public void baseFragment(MainActivity activity, Fragment fragment, String title) {
    FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
    fragmentTransaction.replace(R.id.container, fragment, title);
    fragmentTransaction.commitAllowingStateLoss();
    NavigationHelper.getInstance().setTitle(activity, title);
    currentFragment = baseFragment = new FragmentUI(fragment, title);
    mFragmentStack.clear();
    if (MainActivity.backStacking == true) {
      NavigationHelper.getInstance().toggleActionBarIcon(activity,
          NavigationHelper.ActionDrawableState.ARROW, true);
      MainActivity.backStacking = false;
      activity.mNavigationDrawerFragment.releaseMenu();
    }
  }
  
  /**
   * Works like the other overload, but takes an existing FragmentUI, uses a close transition and
   * only prints an IllegalStateException from the commit. Title, root, current and stack are
   * updated even when that commit threw.
   */
  public void baseFragment(MainActivity activity, FragmentUI fragment) {
    
    FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
    fragmentTransaction.replace(R.id.container, fragment.getFragment(), fragment.getTitle());
    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
    try {
      fragmentTransaction.commitAllowingStateLoss();
    } catch (IllegalStateException ex) {
      ex.printStackTrace();
    }
    NavigationHelper.getInstance().setTitle(activity, fragment.getTitle());
    baseFragment = fragment;
    currentFragment = fragment;
    mFragmentStack.clear();
    if (MainActivity.backStacking == true) {
      NavigationHelper.getInstance().toggleActionBarIcon(activity,
          NavigationHelper.ActionDrawableState.ARROW, true);
      MainActivity.backStacking = false;
      activity.mNavigationDrawerFragment.releaseMenu();
    }
  }
  
  /**
   * Sets the root without touching the UI and puts it at the bottom of the stack, so back
   * navigation ends on it; currentFragment is left unchanged.
   */
  public void insertBaseFragment(FragmentUI fragment) {
    baseFragment = fragment;
    mFragmentStack.insertElementAt(baseFragment, 0);
  }
  
  /**
   * Pushes a screen on top of the current one, and animate picks an animated add (true) or a plain
   * replace (false). The BURGER icon is set only when back-stacking mode is off and setDrawer is
   * true.
   */
  public void addFragment(MainActivity activity, Fragment f, String title, boolean animate,
      boolean setDrawer) {
    pushFragmentToContent(activity, new FragmentUI(f, title), false, animate);
    if (MainActivity.backStacking == false && setDrawer)
      NavigationHelper.getInstance().toggleActionBarIcon(activity,
          NavigationHelper.ActionDrawableState.BURGER, true);
  }
  
  /**
   * Animated add on top of the current screen, then the BURGER icon unless back-stacking mode is
   * on.
   */
  public void addFragment(MainActivity activity, Fragment f, String title) {
    pushFragmentToContent(activity, new FragmentUI(f, title), false, true);
    if (MainActivity.backStacking == false)
      NavigationHelper.getInstance().toggleActionBarIcon(activity,
          NavigationHelper.ActionDrawableState.BURGER, true);
    
  }
  
  public void addFragment(MainActivity activity, FragmentUI f) {
    pushFragmentToContent(activity, f, false, true);
    if (MainActivity.backStacking == false)
      NavigationHelper.getInstance().toggleActionBarIcon(activity,
          NavigationHelper.ActionDrawableState.BURGER, true);
  }
  
  public ArrayList<BaseMenuItem> getMenuItems() {
    return mMenuItems;
  }
  
  /**
   * Does nothing when the target equals the current screen according to FragmentUI.equals. With
   * clearStack the stack is reset to just the root, the current fragment is removed and the target
   * replaces the container. Otherwise the current screen is pushed, a BaseFragment target is given
   * its predecessor, and addToStack chooses between an animated add that keeps the old fragment
   * underneath and a replace.
   */
  public void pushFragmentToContent(MainActivity activity, FragmentUI fragment, boolean clearStack,
      boolean addToStack) {
    if (!currentFragment.equals(fragment)) {
      FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
      NavigationHelper.getInstance().setTitle(activity, fragment.getTitle());
      if (clearStack) {
        mFragmentStack.clear();
        pushFragmentToStack(baseFragment);
        fragmentTransaction.remove(currentFragment.getFragment());
        fragmentTransaction.replace(R.id.container, fragment.getFragment());
      } else {
        pushFragmentToStack(currentFragment);
        if (fragment.getFragment() instanceof BaseFragment)
          ((BaseFragment) fragment.getFragment()).setOldFragment(currentFragment.getFragment());
        if (addToStack) {
          fragmentTransaction.setCustomAnimations(R.anim.fragment_animation_enter,
              R.anim.fragment_animation_exit);
          // Back presses are blocked through the activity whenever an animated add starts.
          activity.setBackPressBlocking(true);
          fragmentTransaction.add(R.id.container, fragment.getFragment());
        } else
          fragmentTransaction.replace(R.id.container, fragment.getFragment());
      }
      fragmentTransaction.commitAllowingStateLoss();
      activity.mNavigationDrawerFragment.closeDrawer();
      
      // Updated only after the commit; the drawer is closed on every navigation that actually
      // happens.
      currentFragment = fragment;
    }
  }
  
  public void pushFragmentToStack(FragmentUI fragment) {
    mFragmentStack.push(fragment);
  }
  
  /**
   * Despite its name this pops, so the entry leaves the stack; it returns null instead of throwing
   * when the stack is empty.
   */
  public FragmentUI getFragmentStackTop() {
    FragmentUI full = null;
    try {
      full = mFragmentStack.pop();
    } catch (EmptyStackException e) {
    }
    return full;
  }
  
  /**
   * Reads the top entry without removing it; returns null when the stack is empty.
   */
  public FragmentUI getLastFragment() {
    FragmentUI full = null;
    try {
      full = mFragmentStack.peek();
    } catch (EmptyStackException e) {
    }
    return full;
  }
  
  public int getFragmentStackCount() {
    return mFragmentStack.size();
  }
  
  public boolean isBaseFrgmentOnUi() {
    return currentFragment.equals(baseFragment);
  }
  
  public void setCurrentFragment(FragmentUI fragment) {
    currentFragment = fragment;
  }
  
  public FragmentUI getCurrentFragment() {
    return currentFragment;
  }
  
  public FragmentUI getBaseFragment() {
    return baseFragment;
  }
  
  /**
   * True only while the fragment is added, not detached and not in the middle of being removed.
   */
  public boolean isFragmentUiActive(Fragment fragment) {
    return fragment.isAdded() && !fragment.isDetached() && !fragment.isRemoving();
  }
  
  public boolean isTimeLineOnBase() {
    return baseFragment.getFragment() instanceof TimelineFragment;
  }
  
  public boolean isLoungeOnBase() {
    return baseFragment.getFragment() instanceof LoungeFragment;
  }
  
  /**
   * Removes the first stack entry whose wrapped fragment equals f, and leaves the stack unchanged
   * when nothing matches. The removal waits until after the loop so the Stack is not modified
   * while it is being iterated.
   */
  public void removeFragmentFromStack(Fragment f) {
    FragmentUI rem = null;
    for (FragmentUI fragmentUI : mFragmentStack)
      if (fragmentUI.getFragment().equals(f)) {
        rem = fragmentUI;
        break;
      }
    if (rem != null)
      mFragmentStack.remove(rem);
  }
  
  /**
   * Inserts the change-chat item at index 2, right after the user-state and train-chat entries,
   * then refreshes the drawer. The check at index 2 makes a repeated call do nothing, and init
   * adds at least fourteen items, so index 2 exists.
   */
  public void addChangeChatItem(MainActivity activity) {
    if (mMenuItems.get(2).getIdentifier() != mFragments.ZUGCHAT_WECHSELN) {
      mMenuItems.add(2, mChangeChatItem);
      activity.mNavigationDrawerFragment.notifyDataChange();
    }
  }
  
  /**
   * Removes the item only if it sits at index 2, so a call made while it is absent changes
   * nothing.
   */
  public void removeChangeChatItem(MainActivity activity) {
    if (mMenuItems.get(2).getIdentifier() == mFragments.ZUGCHAT_WECHSELN) {
      mMenuItems.remove(2);
      activity.mNavigationDrawerFragment.notifyDataChange();
    }
  }
  
  /**
   * Identifiers are compared by reference with == against each item's getIdentifier.
   */
  public enum mFragments {
    test, USER_STATE, MEIN_ZUGCHAT, ZUGCHAT_WECHSELN, RADAR, NEWS, MEINE_BEITRAEGE, NUTZER, RANKINGS, EINSTELLUNGEN, FAQ, FEEDBACK, IMPRESSUM, DATENSCHUTZ, current, AGB, NET, LOUNGE, SHOPPING
  }
}
