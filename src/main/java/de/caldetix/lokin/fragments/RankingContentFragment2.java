/*
 * Shows one ranking category (likes, posts or comments, chosen by the RANKING_ID argument 0, 1 or
 * 2) as a ListView with a colored header and a load-more footer. The holder's isRankFormate
 * decides between two modes. In the first, the top list is fetched in pages of 10 through
 * getTopRanking into the shared mListData. In the second, loadMyRanking builds a window around the
 * current user from their own Ranking plus pages above and below, and myRankReady joins them once
 * both halves arrive. Button listeners are detached while a request runs and reattached only when
 * the last result filled a whole page, and onPause records mode and button visibility so a
 * recreated view can reuse the loaded data.
 */
package de.caldetix.lokin.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.caldetix.lokin.R;
import de.caldetix.lokin.activities.MainActivity;
import de.caldetix.lokin.adapters.RankingListAdapter;
import de.caldetix.lokin.helpers.DialogHelper;
import de.caldetix.lokin.helpers.FragmentHelper;
import de.caldetix.lokin.managers.QuickbloxManager;
import de.caldetix.lokin.managers.UserManager;
import de.caldetix.lokin.models.RankinListElement;
import de.caldetix.lokin.models.Ranking;

import java.util.ArrayList;

/**
 * Also serves as the swipe-to-refresh listener; onRefresh reloads whichever mode the holder
 * currently selects.
 */
public class RankingContentFragment2 extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Argument key for the category index; the same value indexes mCategory and mCategoryS when
     * building value labels.
     */
    private static final String RANKING_ID = "RANKING_ID";
    private MainActivity mActivity;
    private RankingFragment mHolder;
    private TextView mNoContent;
    /**
     * Shared result handler for top-ranking loads, created in onViewCreated and passed by
     * loadTopRanking to getTopRanking.
     */
    QuickbloxManager.IRankingListReady callback;
    private View mHeaderView;
    private Fragment instance;
    private View mLoading;
    /**
     * Number of top-ranking pages requested so far; the callback overwrites it with the page
     * reported back, and footer visibility compares result sizes against loaded * 10.
     */
    private int loaded = 0;
    /**
     * Set when the half above the user has arrived; myRankReady builds the list only once this and
     * mDownRankReady are both true.
     */
    private boolean mAboveRankReady;

    /**
     * Pages requested above and below the current user; each load call pre-increments its counter
     * and loadMyRanking resets both to 0, so the first request asks for page 1.
     */
    private int mRankUpPage = 0;
    private int mRankDownPage = 0;

    /**
     * Entries above the user and below the user; myRankReady places them before and after mSelf.
     */
    private ArrayList<RankinListElement> mDataAbove;
    private ArrayList<RankinListElement> mDataNext;
    private Ranking mRank;
    private boolean mDownRankReady;
    private RankinListElement mSelf;

    /**
     * Footer view that loads entries further down; mButtonUp is the load button inside the header
     * view.
     */
    private View mButtonDown;
    private View mButtonUp;

    public ArrayList<View> mListElements;

    /**
     * Plural and singular labels indexed by the category argument; a value of exactly 1 takes
     * mCategoryS, so 1 reads "1 Like" and 3 reads "3 Likes".
     */
    private final String[] mCategory = {"Likes", "Beiträge", "Kommentare", "Gereiste Zeit", "Gereiste Strecke"};
    private final String[] mCategoryS = {"Like", "Beitrag", "Kommentar", "Gereiste Zeit", "Gereiste Strecke"};

    /**
     * Data key for the category, chosen in onViewCreated and passed to every ranking request.
     */
    QuickbloxManager.DataKey key;

    /**
     * True while a top-ranking load is outstanding; loadTopRanking does nothing while it is set,
     * and the callback and onPause clear it.
     */
    private boolean mLoadingTop = false;

    private SwipeRefreshLayout mSwipeLayout;
    /**
     * Stays 0 until the first scroll to the user after a load; scrollToMe increments it so later
     * page loads keep the scroll position.
     */
    int scrolledToMe = 0;


    private ListView mContainerList;
    /**
     * Backing list handed to the adapter; every load mutates this same instance in place and calls
     * notifyDataSetChanged instead of replacing it.
     */
    private ArrayList<RankinListElement> mListData = new ArrayList<>();
    private RankingListAdapter mAdapter;

    @Override
    public void onAttach(Activity activity) {
        // The host must be a MainActivity; the cast throws ClassCastException otherwise.
        mActivity = (MainActivity) activity;
        super.onAttach(activity);
    }


    /**
     * Only the category index goes into the arguments bundle; the holder is kept in a plain field
     * through setHolder.
     */
    public static RankingContentFragment2 newInstance(int rankingID, RankingFragment holder) {
        RankingContentFragment2 fragment = new RankingContentFragment2();
        Bundle args = new Bundle();
        args.putInt(RANKING_ID, rankingID);
        fragment.setArguments(args);
        fragment.setHolder(holder);
        return fragment;
    }

    public void setHolder(RankingFragment holder) {
        this.mHolder = holder;
    }

    public RankingContentFragment2() {
    }

    /**
     * Written by onPause and read in onViewCreated: the two button visibilities and the mode the
     * current mListData was loaded for.
     */
    private boolean mUpButtoVisibility = false;
    private boolean mDownButtoVisibility = false;
    private boolean mRankType = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Header and footer are inflated without a parent because they are attached to the
        // ListView later with addHeaderView and addFooterView; the up button lives inside the
        // header.
        mButtonDown = inflater.inflate(R.layout.item_ranking_load_button, null, false);
        mHeaderView = inflater.inflate(R.layout.part_ranking_header, null, false);
        mButtonUp = mHeaderView.findViewById(R.id.load_button);

        return inflater.inflate(R.layout.fragment_ranking_content2, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View accent = mHeaderView.findViewById(R.id.fragment_ranking_accent);
        View accentBg = view.findViewById(R.id.overall_bg);
        instance = this;
        ImageView symbol = (ImageView) mHeaderView.findViewById(R.id.fragment_ranking_sysmbol);
        View stroke = mHeaderView.findViewById(R.id.fragment_ranking_stroke);
        mLoading = view.findViewById(R.id.fragment_ranking_loading);
        TextView headline = (TextView) mHeaderView.findViewById(R.id.fragment_chat_state_text);
        mNoContent = (TextView) view.findViewById(R.id.fragment_ranking_no_content);
        mContainerList = (ListView) view.findViewById(R.id.ranking_list_view);

        DisplayMetrics dm = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        mSwipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        mSwipeLayout.setOnRefreshListener(this);

        mSwipeLayout.setColorSchemeResources(R.color.actionbar);

        // The category index selects colors, icon, headline, data key and adapter background; the
        // adapter wrapping mListData is created only in these branches.
        switch (getArguments().getInt(RANKING_ID, -1)) {
            case 0:
                symbol.clearColorFilter();
                int color = getResources().getColor(R.color.stats_orange);

                accent.setBackgroundColor(color);
                accentBg.setBackgroundResource(R.drawable.ranking_item_bg_orange);
                symbol.setColorFilter(color);
                stroke.setBackgroundResource(R.drawable.ranking_head_likes);
                symbol.setImageResource(R.drawable.timeline_heart);
                headline.setText(mCategory[0]);
                headline.setTextColor(color);

                key = QuickbloxManager.DataKey.RANKING_LIKE_COUNT;
                mAdapter = new RankingListAdapter(mActivity, mListData, R.drawable.ranking_item_bg_orange);
                mButtonDown.setBackgroundResource(R.drawable.ranking_item_bg_orange);
                break;
            case 1:
                symbol.clearColorFilter();
                color = getResources().getColor(R.color.stats_grey);
                accentBg.setBackgroundResource(R.drawable.ranking_item_bg_grey);
                accent.setBackgroundColor(color);
                symbol.setColorFilter(color);
                stroke.setBackgroundResource(R.drawable.ranking_head_posts);
                symbol.setImageResource(R.drawable.ranking_posts);
                headline.setText(mCategory[1]);
                headline.setTextColor(color);
                key = QuickbloxManager.DataKey.RANKING_MESSAGE_COUNT;

                mAdapter = new RankingListAdapter(mActivity, mListData, R.drawable.ranking_item_bg_grey);
                mButtonDown.setBackgroundResource(R.drawable.ranking_item_bg_grey);
                break;
            case 2:
                symbol.clearColorFilter();
                color = getResources().getColor(R.color.stats_cyan);
                accent.setBackgroundColor(color);
                accentBg.setBackgroundResource(R.drawable.ranking_item_bg_cyan);
                symbol.setColorFilter(color);
                stroke.setBackgroundResource(R.drawable.ranking_head_comments);
                symbol.setImageResource(R.drawable.ranking_comments);
                headline.setText(mCategory[2]);
                headline.setTextColor(color);
                key = QuickbloxManager.DataKey.RANKING_COMMENT_COUNT;
                mAdapter = new RankingListAdapter(mActivity, mListData, R.drawable.ranking_item_bg_cyan);
                mButtonDown.setBackgroundResource(R.drawable.ranking_item_bg_cyan);
                break;
        }

        // Header and footer are added before setAdapter, since older Android versions reject
        // header views added after an adapter is set.
        mContainerList.addHeaderView(mHeaderView);

        // Footer click in top mode: detaches itself to block repeated taps, spins the icon, then
        // requests page loaded+1. The result replaces the whole list, so each page reply is
        // treated as all entries up to that page; with loaded 2, 20 entries reattach the listener
        // while 14 hide the footer.
        mLoadTopBottomClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (QuickbloxManager.getInstance().isOffline()) {
                    DialogHelper.errorDialog("Keine oder schlechte Internetverbindung!");
                } else {
                    mButtonDown.setOnClickListener(null);
                    Animation anim = AnimationUtils.loadAnimation(mActivity, R.anim.rotate);
                    mButtonDown.findViewById(R.id.button_loading_icon).startAnimation(anim);
                    QuickbloxManager.getInstance().getBoardedUsers(new QuickbloxManager.IBoardingListReady() {
                        @Override
                        public void onBoardingListReady() {
                            // When chatRanking is set the boarded users are fetched first; the
                            // page counter is incremented here, before the reply arrives.
                            QuickbloxManager.getInstance().getTopRanking(key, ++loaded, RankingFragment.chatRanking, new QuickbloxManager.IRankingListReady() {
                                public void onRankingListReady(ArrayList<Ranking.UserRank> data, int page) {
                                    mListData.clear();

                                    for (Ranking.UserRank rank : data) {
                                        String value;
                                        if (rank.getValue() == 1) {
                                            value = String.valueOf(1) + ' ' + mCategoryS[getArguments().getInt(RANKING_ID, -1)];
                                        } else {
                                            value = String.valueOf(rank.getValue()) + ' ' + mCategory[getArguments().getInt(RANKING_ID, -1)];
                                        }
                                        mListData.add(new RankinListElement(rank, value));
                                    }

                                    mAdapter.notifyDataSetChanged();
                                    if (data.size() == loaded * 10) {
                                        mButtonDown.findViewById(R.id.button_loading_icon).clearAnimation();
                                        mButtonDown.setOnClickListener(mLoadTopBottomClick);
                                    } else {
                                        mButtonDown.setVisibility(View.GONE);
                                    }
                                }
                            });
                        }
                    });
                }
            }
        };

        // Footer click in my-rank mode: requests the next page below the user; myRankReady
        // reattaches the listener if that page came back full.
        mLoadMyRankBottomClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (QuickbloxManager.getInstance().isOffline()) {
                    DialogHelper.errorDialog("Keine oder schlechte Internetverbindung!");
                } else {
                    mButtonDown.setOnClickListener(null);
                    Animation anim = AnimationUtils.loadAnimation(mActivity, R.anim.rotate);
                    mButtonDown.findViewById(R.id.button_loading_icon).startAnimation(anim);
                    loadNextRanks();
                }
            }
        };

        // Header click in my-rank mode: requests the next page above the user, with the same
        // detach-and-reattach handling through myRankReady.
        mLoadMyRankUpClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (QuickbloxManager.getInstance().isOffline()) {
                    DialogHelper.errorDialog("Keine oder schlechte Internetverbindung!");
                } else {
                    mButtonUp.setOnClickListener(null);
                    Animation anim = AnimationUtils.loadAnimation(mActivity, R.anim.rotate);
                    mButtonUp.findViewById(R.id.button_loading_icon).startAnimation(anim);
                    loadAboveRanks();
                }
            }
        };

        ((TextView) mButtonDown.findViewById(R.id.button_loading_text)).setText("Plätze danach anzeigen");
        ((TextView) mButtonUp.findViewById(R.id.button_loading_text)).setText("Plätze davor anzeigen");

        mContainerList.addFooterView(mButtonDown);

        // Both flags default to false, so on first creation the buttons stay hidden until a load
        // shows them; after onPause they restore the earlier visibility.
        if (!mDownButtoVisibility) {
            mButtonDown.setVisibility(View.GONE);
        }

        if (!mUpButtoVisibility) {
            mButtonUp.setVisibility(View.GONE);
        }

        mContainerList.setAdapter(mAdapter);
        // Handles a top-ranking reply: ignored once the fragment UI is gone, otherwise it stores
        // the returned page in loaded, clears mLoadingTop and rebuilds mListData from data.
        callback = new QuickbloxManager.IRankingListReady() {
            public void onRankingListReady(ArrayList<Ranking.UserRank> data, int page) {
                if (FragmentHelper.getInstance().isFragmentUiActive(instance)) {
                    mLoading.setVisibility(View.GONE);
                    mSwipeLayout.setRefreshing(false);
                    loaded = page;

                    mLoadingTop = false;
                    mListData.clear();

                    int currentUser = UserManager.getInstance().getCurrentUserId();
                    boolean contains = false;
                    for (Ranking.UserRank rank : data) {
                        if (rank.getUserId() == currentUser) {
                            contains = true;
                        }
                        String value;
                        if (rank.getValue() == 1) {
                            value = String.valueOf(1) + ' ' + mCategoryS[getArguments().getInt(RANKING_ID, -1)];
                        } else {
                            value = String.valueOf(rank.getValue()) + ' ' + mCategory[getArguments().getInt(RANKING_ID, -1)];
                        }
                        mListData.add(new RankinListElement(rank, value));
                    }

                    // With fewer than 10 entries and the user absent, the user is appended with
                    // rank 0 and value 0; 6 entries without the user become 7, the user last.
                    if (mListData.size() < 10 && !contains) {
                        mListData.add(new RankinListElement(
                            new Ranking.UserRank(UserManager.getInstance().getCurrentUserId(), 0, 0),
                            String.valueOf(0) + ' ' + mCategory[getArguments().getInt(RANKING_ID, -1)]));
                    }

                    mAdapter.notifyDataSetChanged();
                    // A full page means more may exist: page 1 with 10 entries shows the footer,
                    // with 7 it is hidden.
                    if (data.size() == loaded * 10) {
                        mButtonDown.setVisibility(View.VISIBLE);
                    } else {
                        mButtonDown.setVisibility(View.GONE);
                    }
                }
            }
        };

        // Reuses loaded data when the view is recreated in the same mode as at the last onPause,
        // only reattaching listeners; otherwise it loads for the current mode. On first creation
        // mListData is empty, so a load always starts.
        if (mListData != null && mListData.size() > 0 && mRankType == mHolder.isRankFormate()) {
            mAdapter.notifyDataSetChanged();
            mLoading.setVisibility(View.GONE);

            if (mHolder.isRankFormate()) {
                mButtonDown.setOnClickListener(mLoadMyRankBottomClick);
                mButtonUp.setOnClickListener(mLoadMyRankUpClick);
            } else {
                mButtonDown.setOnClickListener(mLoadTopBottomClick);
            }
        } else {
            if (mHolder.isRankFormate()) {
                loadMyRanking();
            } else {
                loadTopRanking();
            }
        }
    }

    public void resetInit() {
        mListElements = null;
    }

    private View.OnClickListener mLoadTopBottomClick;
    private View.OnClickListener mLoadMyRankBottomClick;
    private View.OnClickListener mLoadMyRankUpClick;

    /**
     * Resets the list and paging and requests page 1 of the top ranking. mLoadingTop and the UI
     * check stop a second concurrent load or a load with no view; with chatRanking the request
     * waits for boarded users and is skipped if the UI has gone meanwhile.
     */
    public void loadTopRanking() {
        if (mListElements != null) {
            mListElements.clear();
        }
        if (!mLoadingTop && FragmentHelper.getInstance().isFragmentUiActive(this)) {
            mLoading.setVisibility(View.VISIBLE);
            mNoContent.setVisibility(View.GONE);
            mButtonDown.setOnClickListener(mLoadTopBottomClick);
            mButtonDown.setVisibility(View.GONE);
            mButtonUp.setVisibility(View.GONE);
            mLoadingTop = true;
            mListData.clear();
            mAdapter.notifyDataSetChanged();
            loaded = 0;

            if (RankingFragment.chatRanking) {
                QuickbloxManager.getInstance().getBoardedUsers(new QuickbloxManager.IBoardingListReady() {
                    @Override
                    public void onBoardingListReady() {
                        if (FragmentHelper.getInstance().isFragmentUiActive(instance)) {
                            QuickbloxManager.getInstance().getTopRanking(key, ++loaded, RankingFragment.chatRanking, callback);
                        }
                    }
                });
            } else {
                QuickbloxManager.getInstance().getTopRanking(key, ++loaded, RankingFragment.chatRanking, callback);
            }
        }
    }

    /**
     * Clears the list, hides both buttons with their my-rank listeners attached, then fetches the
     * user's Ranking, from which mSelf is built and the pages above and below are requested.
     */
    public void loadMyRanking() {
        if (FragmentHelper.getInstance().isFragmentUiActive(this)) {
            mLoading.setVisibility(View.VISIBLE);
            mNoContent.setVisibility(View.GONE);
            final int userID = UserManager.getInstance().getCurrentUserId();

            mAboveRankReady = false;
            mDownRankReady = false;
            mListData.clear();
            mAdapter.notifyDataSetChanged();

            mButtonDown.setOnClickListener(mLoadMyRankBottomClick);
            mButtonDown.setVisibility(View.GONE);
            mButtonUp.setOnClickListener(mLoadMyRankUpClick);
            mButtonUp.setVisibility(View.GONE);

            scrolledToMe = 0;
            QuickbloxManager.getInstance().getRanking(userID, new QuickbloxManager.IRankingReady() {
                public void onRankingReady(Ranking ranking) {
                    if (FragmentHelper.getInstance().isFragmentUiActive(instance)) {
                        mSwipeLayout.setRefreshing(false);
                        mRank = ranking;

                        mRankDownPage = 0;
                        mRankUpPage = 0;

                        String value;
                        if (ranking.getValue(key) == 1) {
                            value = String.valueOf(1) + ' ' + mCategoryS[getArguments().getInt(RANKING_ID, -1)];
                        } else {
                            value = String.valueOf(
                                    ranking.getValue(key))
                                    + ' ' + mCategory[getArguments().getInt(RANKING_ID, -1)]
                            ;
                        }

                        mSelf = new RankinListElement(
                                new Ranking.UserRank(
                                        userID,
                                        ranking.getRank(key),
                                        ranking.getValue(key)),
                                value
                        );

                        loadAboveRanks();

                        // A value of 0 means nothing is loaded below the user. The footer is
                        // hidden and the lower half is marked ready with an empty list, so
                        // myRankReady can still complete.
                        if (ranking.getValue(key) > 0) {
                            loadNextRanks();
                        } else {
                            mButtonDown.setVisibility(View.GONE);
                            mDownRankReady = true;
                            mDataNext = new ArrayList<>();
                        }
                    }
                }
            });
        }
    }

    /**
     * Requests page ++mRankUpPage of entries above mRank. mDataAbove is cleared first, so together
     * with the full-page check in myRankReady each reply is treated as everything above the user
     * up to that page.
     */
    private void loadAboveRanks() {
        if (mDataAbove == null) {
            mDataAbove = new ArrayList<>();
        } else {
            mDataAbove.clear();
        }
        mAboveRankReady = false;

        QuickbloxManager.getInstance().getRankingPart(key, mRank, ++mRankUpPage, true, RankingFragment.chatRanking, new QuickbloxManager.IRankingListReady() {
            @Override
            public void onRankingListReady(ArrayList<Ranking.UserRank> data, int page) {
                if (FragmentHelper.getInstance().isFragmentUiActive(instance)) {
                    final ArrayList<RankinListElement> unknownList = new ArrayList<>();

                    for (Ranking.UserRank rank : data) {
                        String value;
                        if (rank.getValue() == 1) {
                            value = String.valueOf(1) + ' ' + mCategoryS[getArguments().getInt(RANKING_ID, -1)];
                        } else {
                            value = String.valueOf(rank.getValue()) + ' ' + mCategory[getArguments().getInt(RANKING_ID, -1)];
                        }

                        RankinListElement e = new RankinListElement(rank, value);
                        // Entries with rank -1 have no known rank; they are collected so one
                        // follow-up lookup can fill them in.
                        if (rank.getRank() == -1) {
                            unknownList.add(e);
                        }
                        // Inserting at index 0 reverses the order of data, so the last received
                        // entry ends up first.
                        mDataAbove.add(0, e);
                    }

                    if (unknownList.size() > 0) {
                        // The rank is looked up for the user of the last element in data and
                        // written to every unknown entry; the ready flag is set only after this
                        // reply, so myRankReady waits for it.
                        QuickbloxManager.getInstance().getRanking(data.get(data.size() - 1).getUserId(), key, new QuickbloxManager.IRankingReady() {
                            public void onRankingReady(Ranking r) {
                                if (FragmentHelper.getInstance().isFragmentUiActive(instance)) {
                                    for (RankinListElement e : unknownList) {
                                        e.getRanking().setRank(r.getRank(key));
                                    }
                                    mAboveRankReady = true;
                                    myRankReady();
                                }
                            }
                        });
                    } else {
                        mAboveRankReady = true;
                        myRankReady();
                    }
                }
            }
        });
    }

    /**
     * Requests page ++mRankDownPage of entries below mRank into a cleared mDataNext, then marks
     * the lower half ready.
     */
    private void loadNextRanks() {
        mDownRankReady = false;
        if (mDataNext == null) {
            mDataNext = new ArrayList<>();
        } else {
            mDataNext.clear();
        }

        QuickbloxManager.getInstance().getRankingPart(key, mRank, ++mRankDownPage, false, RankingFragment.chatRanking, new QuickbloxManager.IRankingListReady() {
            @Override
            public void onRankingListReady(ArrayList<Ranking.UserRank> data, int page) {
                if (FragmentHelper.getInstance().isFragmentUiActive(instance)) {
                    for (Ranking.UserRank rank : data) {
                        String value;
                        if (rank.getValue() == 1) {
                            value = String.valueOf(1) + ' ' + mCategoryS[getArguments().getInt(RANKING_ID, -1)];
                        } else {
                            value = String.valueOf(rank.getValue()) + ' ' + mCategory[getArguments().getInt(RANKING_ID, -1)];
                        }

                        mDataNext.add(new RankinListElement(rank, value));
                    }
                    mDownRankReady = true;
                    myRankReady();
                }
            }

        });
    }

    /**
     * Called after each half arrives and acts only when both are ready, so whichever reply comes
     * second builds the list: entries above, the user, then entries below.
     */
    private void myRankReady() {
        if (mAboveRankReady && mDownRankReady) {
            mListData.clear();
            mListData.addAll(mDataAbove);
            mListData.add(mSelf);
            mListData.addAll(mDataNext);
            mLoading.setVisibility(View.GONE);
            mAdapter.notifyDataSetChanged();
            // The header button shows only after a full page: with mRankUpPage 2 it needs exactly
            // 20 entries above, while 13 hide it.
            if (mDataAbove.size() == mRankUpPage * 10) {
                mButtonUp.findViewById(R.id.button_loading_icon).clearAnimation();
                mButtonUp.setVisibility(View.VISIBLE);
                mButtonUp.setOnClickListener(mLoadMyRankUpClick);
            } else {
                mButtonUp.setVisibility(View.GONE);
            }
            // mRankDownPage > 0 matters when the user's value is 0: no lower page was requested,
            // so an empty mDataNext would otherwise match 0 * 10 and show the footer.
            if (mRankDownPage > 0 && mDataNext.size() == mRankDownPage * 10) {
                mButtonDown.findViewById(R.id.button_loading_icon).clearAnimation();
                mButtonDown.setVisibility(View.VISIBLE);
                mButtonDown.setOnClickListener(mLoadMyRankBottomClick);
            } else {
                mButtonDown.setVisibility(View.GONE);
            }

            scrollToMe();
        }
    }

    /**
     * ListView positions count the header as 0, so position mDataAbove.size() is the last entry
     * above the user, or the header when there is none; selecting it puts the user's row right
     * below the top.
     */
    private void scrollToMe() {
        if (scrolledToMe == 0) {
            scrolledToMe++;
            mContainerList.setSelection(mDataAbove.size());
        }
    }

    /**
     * Triggered by the swipe gesture; each loader stops the spinner when its first reply arrives.
     */
    @Override
    public void onRefresh() {
        scrolledToMe = 0;
        if (mHolder.isRankFormate()) {
            loadMyRanking();
        } else {
            loadTopRanking();
        }
    }

    /**
     * Clearing mLoadingTop lets the next loadTopRanking start even if a request made before the
     * pause never reported back.
     */
    @Override
    public void onPause() {
        mUpButtoVisibility = mButtonUp.getVisibility() == View.VISIBLE;
        mDownButtoVisibility = mButtonDown.getVisibility() == View.VISIBLE;
        mRankType = mHolder.isRankFormate();
        mLoadingTop = false;
        super.onPause();
    }
}
