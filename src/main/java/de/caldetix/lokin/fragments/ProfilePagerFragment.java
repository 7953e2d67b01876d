/*
 * Shows a user's profile in a ViewPager once an asynchronous user lookup answers. The current user
 * gets one profile page, and anyone else gets chat and profile pages with navigation tabs. The
 * user id travels in the fragment arguments: onViewCreated reads it, and the adapter reads it
 * again when it builds child pages. The lookup callback builds the adapter, then posts runnables
 * to the pager for the first page's onSelected call and any requested page jump. setToChat and
 * setToProfile only take effect if called before the lookup answers.
 */
package de.caldetix.lokin.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.caldetix.lokin.R;
import de.caldetix.lokin.helpers.DialogHelper;
import de.caldetix.lokin.helpers.NavigationHelper;
import de.caldetix.lokin.managers.QuickbloxManager;
import de.caldetix.lokin.managers.TrackingManager;
import de.caldetix.lokin.managers.UserManager;
import de.caldetix.lokin.models.User;

public class ProfilePagerFragment extends BaseFragment {

  /**
   * Bundle key under which newInstance stores the user id; the adapter reads the same key when it
   * creates each page.
   */
  private static final String USER_ID = "USER_ID";

  ViewPager mPager;
  private ProfileFragmentAdapter pagerAdapter;
  private int mUserId;
  /**
   * Read in onUserReady, which posts a switch to page 0 and then clears the flag.
   */
  private boolean toChat =false;
  /**
   * Read in onUserReady, which posts a switch to page 1 and then clears the flag.
   */
  private boolean toProfile =false;

  /**
   * Create an instance of the fragment.
   *
   * @return ProfilePagerFragment fragment
   */
  public static ProfilePagerFragment newInstance(int userID) {
    ProfilePagerFragment fragment = new ProfilePagerFragment();
    Bundle args = new Bundle();
    args.putInt(USER_ID, userID);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_profile_pager, container, false);
  }

  @Override
  public void onViewCreated(final View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Needs arguments set by newInstance; a Bundle without the key gives 0.
    mUserId = getArguments().getInt(USER_ID);

    NavigationHelper.getInstance().hideUserActivityButton(mActivity);

    UserManager.getInstance().getUser(mUserId, new QuickbloxManager.IUserReady() {
      /**
       * called when the user was fetched
       */
      @Override
      public void onUserReady(User user) {
        // The lookup may answer after the profile was left.
        if (!isFragmentUIActive()) {
          return;
        }
        boolean isSelf;
        // The result picks the pager layout: one profile page for the current user, chat then
        // profile for anyone else.
        if(UserManager.getInstance().getCurrentUserId() == mUserId){
          isSelf = true;
        } else {
          isSelf = false;
        }
        // view is the onViewCreated parameter captured by the callback, so the pager is only
        // looked up once the user is known.
        mPager =  (ViewPager) view.findViewById(R.id.fragment_profile_viewPager);
        view.findViewById(R.id.fragment_profile_progressBar).setVisibility(View.GONE);

        pagerAdapter = new ProfileFragmentAdapter(getChildFragmentManager(), isSelf);
        mPager.setAdapter(pagerAdapter);
        // Tabs are only set for the two-page layout.
        if (!isSelf) {
          NavigationHelper.getInstance().setNavigationTabs(mActivity, mPager, new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
              // mark chat fragments as off screen
              for (int i = 0; i < pagerAdapter.getCount(); i++) {
                if (pagerAdapter.getItem(i) instanceof ChatOneToOneFragment) {
                  ((ChatOneToOneFragment) pagerAdapter.getItem(i)).onScreen = false;
                }
              }
              NavigationHelper.getInstance().closeKeyboard(mActivity, null);
              // The adapter only builds these two types, so the else cast holds: position 0 is
              // chat, position 1 is profile.
              if (pagerAdapter.getItem(position) instanceof MyProfileFragment) {
                ((MyProfileFragment) pagerAdapter.getItem(position)).onSelected();
                // tracking call: open user profile, chat with user: Profile
                TrackingManager.trackScreen(mActivity, "NUTZERPROFIL_FREMD_PROFIL");
              } else {
                ((ChatOneToOneFragment) pagerAdapter.getItem(position)).onSelected();
                // tracking call: open user profile, chat with user: Chat
                TrackingManager.trackScreen(mActivity, "NUTZERPROFIL_FREMD_CHAT");
              }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
          });
        }

        // ViewPager does not call onPageSelected for the page shown at start, so this posted call
        // stands in for it once the pager has laid out.
        mPager.post(new Runnable() {
          @Override
          public void run() {
            // notify initial onSelected()
            try {
              Fragment first = pagerAdapter.getItem(mPager.getCurrentItem());
              if (first instanceof MyProfileFragment) {
                ((MyProfileFragment) first).onSelected();
              } else if (first instanceof ChatOneToOneFragment) {
                ((ChatOneToOneFragment) first).onSelected();
                // tracking call: open user profile, chat with user: Chat
                TrackingManager.trackScreen(mActivity, "NUTZERPROFIL_FREMD_CHAT");
              }
            } catch (Exception e) {
              // ignored: the first page is not ready yet
            }
          }
        });
        // Posted after the initial notify runnable, so the jump runs after the first page's
        // onSelected.
        if(toChat){
          mPager.post(new Runnable() {
            @Override
            public void run() {
              mPager.setCurrentItem(0);
              toChat =false;
            }
          });
        }
        if(toProfile){
          mPager.post(new Runnable() {
            @Override
            public void run() {
              // getChildCount counts attached page views, not adapter pages; with the single-page
              // layout the jump is skipped.
              if (mPager.getChildCount() > 1) {
                mPager.setCurrentItem(1);
              }
              toProfile =false;
            }
          });
        }
      }

      @Override
      public void onNoUserFound() {
        if (!isFragmentUIActive()) {
          return;
        }
        // show error dialog and pop fragment
        DialogHelper.errorDialog(mActivity.getString(R.string.del_user_dialog_txt),
            new Runnable() {
              @Override
              public void run() {
                // Runs from the error dialog and removes this fragment, since there is no user to
                // show.
                mActivity.popFragment();
              }
            });
      }
    });
  }

  public void setToChat(boolean toChat){
    this.toChat =toChat;
  }

  public void setToProfile(boolean toProfile){
    this.toProfile =toProfile;
  }

  public int getUserId() {
    return mUserId;
  }

  /**
   * Caches one fragment per position so the page listener and the posted runnables reach the same
   * instances the pager shows.
   */
  private class ProfileFragmentAdapter extends FragmentPagerAdapter {

    protected final String[] CONTENT;
    private int mCount;
    private SparseArray<Fragment> mFragments = new SparseArray<>();

    public ProfileFragmentAdapter(FragmentManager fm, boolean isSelf) {
      super(fm);
      if (isSelf) {
        // The titles also choose the page type: "Chat" yields a chat fragment, and any other title
        // yields a profile fragment.
        CONTENT = new String[]{"Profil"};
      } else {
        CONTENT = new String[]{"Chat", "Profil"};
      }
      mCount = CONTENT.length;
    }

    @Override
    public Fragment getItem(int position) {
      if (mFragments.get(position) == null) {
        if (getPageTitle(position).equals("Chat")) {
          mFragments.append(position, ChatOneToOneFragment.newInstance(getArguments().getInt(USER_ID)));
        } else {
          mFragments.append(position, MyProfileFragment.newInstance(getArguments().getInt(USER_ID)));
        }
      }
      return mFragments.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      Fragment fragment = (Fragment) super.instantiateItem(container, position);
      // When the FragmentManager restores an existing page, super returns it without calling
      // getItem. Storing it here keeps getItem from returning a second, unattached fragment.
      mFragments.put(position, fragment);
      return fragment;
    }

    @Override
    public int getCount() {
      return mCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
      // The modulo keeps the index inside CONTENT; for positions 0 to mCount-1 it is simply the
      // position.
      return CONTENT[position % CONTENT.length];
    }

    public SparseArray<Fragment> getFragments() {
      return mFragments;
    }

  }
}
