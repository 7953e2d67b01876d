package de.caldetix.lokin.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import de.caldetix.lokin.R;
import de.caldetix.lokin.activities.MainActivity;
import de.caldetix.lokin.helpers.FragmentHelper;
import de.caldetix.lokin.helpers.NavigationHelper;

/**
 * Base of every screen that FragmentHelper shows in MainActivity's container.
 * <p>
 * On creation it clears what the previous screen put into the action bar and the bars below it,
 * so each screen only shows its own buttons, tabs and bars. It runs the fragment animations and,
 * when the enter animation of a pushed screen ends, frees the back press that FragmentHelper
 * blocked and removes the screen underneath from the container; that screen stays on
 * FragmentHelper's stack and is added again, with a new view, when the user goes back.
 */
public class BaseFragment extends Fragment {

    /**
     * The hosting activity, only set when it is a MainActivity (null in MigrateActivity).
     */
    protected MainActivity mActivity;

    /**
     * The root view of this fragment, set once the view is created.
     */
    protected View mRootView;

    /**
     * The fragment this one was pushed over (or, when going back, the one it replaces).
     */
    private Fragment mOldFragment;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MainActivity) {
            mActivity = (MainActivity) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses set their own action bar items after this call (onCreate, onViewCreated,
        // onResume), so the reset comes first.
        if (mActivity != null) {
            resetNavigation();
        }
    }

    /**
     * Create path for fragments hosted outside of MainActivity (migration flow): only the
     * framework's onCreate, none of the MainActivity setup.
     */
    public void onMigrateCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRootView = view;
    }

    /**
     * Hides the buttons, tabs and bars that screens switch on, so none of them stays on the
     * next screen. The user button is left alone: screens show or hide it themselves.
     */
    private void resetNavigation() {
        NavigationHelper nh = NavigationHelper.getInstance();
        nh.hideSubmitButton(mActivity);
        nh.hidePhotoButton(mActivity);
        nh.hideTimelineButton(mActivity);
        nh.hideLoungeButton(mActivity);
        nh.unsetLoungeTitleClicker(mActivity);
        nh.unsetNavigationTabs(mActivity);
        nh.hideTrainInfo(mActivity);
        nh.hideLoungePostsIndicator(mActivity);
        mActivity.findViewById(R.id.main_select_topic).setVisibility(View.GONE);
    }

    @Override
    public Animation onCreateAnimation(int transit, final boolean enter, int nextAnim) {
        if (mActivity == null || nextAnim == 0) {
            return super.onCreateAnimation(transit, enter, nextAnim);
        }

        Animation animation = AnimationUtils.loadAnimation(mActivity, nextAnim);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mActivity.mInAnimations = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mActivity.mInAnimations = false;
                // FragmentHelper blocks the back press for the time of the animation
                mActivity.setBackPressBlocking(false);
                if (enter) {
                    animationEnds();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        return animation;
    }

    /**
     * Called when the enter animation of this fragment has ended. Removes the fragment it was
     * pushed over from the container, as long as this one is still the current screen.
     */
    public void animationEnds() {
        if (mOldFragment != null && mOldFragment != this && mOldFragment.isAdded()
                && !mOldFragment.isRemoving() && isFragmentUIActive()
                && FragmentHelper.getInstance().getCurrentFragment().getFragment() == this) {
            getFragmentManager().beginTransaction().remove(mOldFragment).commitAllowingStateLoss();
        }
    }

    /**
     * @param fragment the fragment that was on screen before this one
     */
    public void setOldFragment(Fragment fragment) {
        mOldFragment = fragment;
    }

    /**
     * Called when the user leaves this fragment by going back.
     */
    public void cleanFragment() {
        mOldFragment = null;
    }

    /**
     * @return true while the fragment is added and neither detached nor being removed
     */
    public boolean isFragmentUIActive() {
        return FragmentHelper.getInstance().isFragmentUiActive(this);
    }
}
