/*
 * Shows one posting with its comment thread, a like button and either a delete or a report action.
 * onCreate looks the posting up in TimelineManager, then LoungeManager; if neither has it, the
 * fragment enters polling mode and onViewCreated fetches the posting remotely. preparePosting
 * fills the list header and footer, clears this posting's comment events, shows any cached thread
 * at once and then reloads it from the server. onResume registers the comments listener and delete
 * callback; onDestroy removes them. While the fragment is resumed, the static fields
 * ACTIVE_MESSAGE_ID and SEND_PUSH_FOR_COMMENT are set; both are reset on pause or destroy.
 */
package de.caldetix.lokin.fragments;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.makeramen.RoundedImageView;

import de.caldetix.lokin.R;
import de.caldetix.lokin.activities.MainActivity;
import de.caldetix.lokin.adapters.CommentsAdapter;
import de.caldetix.lokin.helpers.DateHelper;
import de.caldetix.lokin.helpers.DialogHelper;
import de.caldetix.lokin.helpers.FragmentHelper;
import de.caldetix.lokin.helpers.ImageLoadHelper;
import de.caldetix.lokin.helpers.NavigationHelper;
import de.caldetix.lokin.managers.CommentsManager;
import de.caldetix.lokin.managers.LoungeManager;
import de.caldetix.lokin.managers.QuickbloxManager;
import de.caldetix.lokin.managers.TimelineBaseManager;
import de.caldetix.lokin.managers.TimelineManager;
import de.caldetix.lokin.managers.TrackingManager;
import de.caldetix.lokin.managers.UserActivityManager;
import de.caldetix.lokin.managers.UserManager;
import de.caldetix.lokin.models.User;
import de.caldetix.lokin.models.activity.Event;
import de.caldetix.lokin.models.timeline.Comment;
import de.caldetix.lokin.models.timeline.TimelinePostingUser;
import de.caldetix.lokin.tools.LinkMovementMethod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PostingDetailFragment extends BaseFragment implements CommentsManager.ICommentsChanged {

    /**
     * Bundle keys read back in onCreate and onResume.
     */
    private final static String ARG_MESSAGE_ID = "message_id";
    private final static String ARG_DIALOG_ID = "dialog_id";

    /**
     * Number of comments shown before the reload button appears; its label counts the hidden rest,
     * e.g. 7 comments gives 7 - 3 = 4.
     */
    private final static int PREVIEW_COUNT = 3;
    /**
     * Delay in milliseconds between comment polls, so 15 seconds.
     */
    private final static long POLLING_INTERVAL = 15000;

    /**
     * Holds this fragment's message id from onResume until onDestroy, which resets it to empty.
     */
    public static String ACTIVE_MESSAGE_ID = "";
    /**
     * Set to false in onResume and back to true in onPause.
     */
    public static boolean SEND_PUSH_FOR_COMMENT = true;

    private ListView mListView;
    private View mFooterView, mHeaderView;
    private CommentsAdapter mAdapter;
    private View mReloadButton, mButtonLike;
    private TimelineBaseManager mManager;
    private TimelinePostingUser mPosting;
    private String mMessageId, mDialogId;
    /**
     * mPollingMode is true when neither local manager had the posting. mGoToInput is set by the
     * comment button and makes onDestroy keep the comments listener registered.
     */
    private boolean mPollingMode, mGoToInput;
    /**
     * Built in onViewCreated and first scheduled from preparePosting, and only in polling mode.
     */
    private Runnable mCommentPolling;
	// Set once the fragment was left after deleting the posting
	private boolean mIsBack=false;


	/**
	 * Both ids go into the arguments bundle, so they survive re-creation of the fragment.
	 */
	public static PostingDetailFragment newInstance(String messageId, String dialogId) {
        PostingDetailFragment fragment = new PostingDetailFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE_ID, messageId);
        args.putString(ARG_DIALOG_ID, dialogId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * With a null dialog id, a posting that neither manager knows is then fetched with a null
     * dialog id.
     */
    public static PostingDetailFragment newInstance(String messageId) {
        return newInstance(messageId, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGoToInput = false;
        if (getArguments() != null) {
            // Lookup order matters: the timeline is tried first, and the lounge only on a miss.
            // Each manager is paired with its own current dialog id.
            mManager = TimelineManager.getInstance();
            mMessageId = getArguments().getString(ARG_MESSAGE_ID);
            mPosting = mManager.getMessageWithId(mMessageId);
            mDialogId = QuickbloxManager.getInstance().getCurrentDialogId();
            if (mPosting == null) {
                mManager = LoungeManager.getInstance();
                mPosting = mManager.getMessageWithId(getArguments().getString(ARG_MESSAGE_ID));
                mDialogId = QuickbloxManager.getInstance().getCurrentLoungeDialogId();
            }
            if (mPosting != null) {
                if(mPosting.isFromLounge()) {
                    TrackingManager.trackScreen(mActivity,"BEITRAG_DETAIL_LOUNGE");
                } else {
                    TrackingManager.trackScreen(mActivity,"BEITRAG_DETAIL_ZUGCHAT");
                }
            } else {
                // Neither manager had the posting, so the dialog id passed by the caller is used
                // and comments will be polled.
                mDialogId = getArguments().getString(ARG_DIALOG_ID);
                mPollingMode = true;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Header and footer are inflated without a parent because the ListView attaches them
        // itself in onViewCreated.
        mHeaderView = inflater.inflate(R.layout.part_posting_detail_head, null, false);
        mFooterView = inflater.inflate(R.layout.part_posting_detail_foot, null, false);
        return inflater.inflate(R.layout.fragment_posting_detail, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mButtonLike = mFooterView.findViewById(R.id.posting_layout_button_like);

        // Reloads comments with processComents false, so onCommentsReady does not rebuild the
        // adapter. The runnable reschedules itself only while the fragment UI is active, so
        // polling ends once the UI is gone.
        mCommentPolling = new Runnable() {
            @Override
            public void run() {
                if (mPosting != null) {
                    loadComments(null, mDialogId, 0, false);
                }
                if (isFragmentUIActive()) {
                    mRootView.postDelayed(this, POLLING_INTERVAL);
                }
            }
        };

        mListView = (ListView) view.findViewById(R.id.posting_detail_list);
        mListView.addHeaderView(mHeaderView);
        mListView.addFooterView(mFooterView);
        // A placeholder empty adapter lets the header and footer show before any comments load.
        // processComments replaces it later.
        mListView.setAdapter(new CommentsAdapter(mActivity, new ArrayList<Comment>(), mManager));

        if (mPosting != null) {
            preparePosting(view);
        } else {
            // The like button stays dimmed and disabled until the remote like state arrives in
            // onLikeCountReady.
            mButtonLike.setAlpha(0.6f);
            mButtonLike.setClickable(false);
            QuickbloxManager.getInstance().getSingleMessage(mDialogId, mMessageId, new QuickbloxManager.ISingleHistoryMessage() {
                @Override
                public void onSingleHistoryMessage(TimelinePostingUser posting) {
                    if (posting != null) {
                        mPosting = posting;
                        QuickbloxManager.getInstance().getLikeCount(posting.getMessageId(), new QuickbloxManager.ILikeCountReady() {

                            @Override
                            public void onLikeCountReady(int count, boolean liked) {
                                // The callback can arrive after the view is gone, so views are
                                // touched only while the UI is active.
                                if (isFragmentUIActive()) {
                                    mPosting.setLiked(liked);
                                    mButtonLike.setAlpha(1);
                                    mButtonLike.setClickable(true);
                                    TextView buttonLikeText = (TextView) mButtonLike.findViewById(R.id.posting_button_like_text);
                                    ImageView buttonLikeIcon = (ImageView) mButtonLike.findViewById(R.id.posting_button_like_icon);
                                    buttonLikeText.setText(mPosting.isLiked() ? R.string.posting_dislike : R.string.posting_like);
                                    buttonLikeIcon.setColorFilter(mPosting.isLiked() ? getResources().getColor(R.color.red)
                                            : getResources().getColor(R.color.cyan));
                                }
                            }
                        });

                        try {
                            // onResume may have run while mPosting was still null. The listener
                            // and the delete callback are therefore registered again once the
                            // posting arrives.
                            CommentsManager.getInstance().registerCommentsListener(mPosting.getMessageId(), PostingDetailFragment.this);
                        } catch (NullPointerException ex) {
                        }

                        if (isFragmentUIActive()) {
                            registerDeleteCallback();
                            preparePosting(view);
                        }
                    }
                }
            });
        }
    }

    /**
     * Fills the header and footer from mPosting and wires every button, so mPosting must be
     * non-null before this runs. It is called once, from onViewCreated or its fetch callback.
     */
    private void preparePosting(View view) {
        final RoundedImageView avatarView = (RoundedImageView) mHeaderView.findViewById(R.id.posting_avatar);
        final View loadingView = mHeaderView.findViewById(R.id.posting_loading);

        // User related:
        UserManager.getInstance().getUser(mPosting.getUserId(), new QuickbloxManager.IUserReady() {
            @Override
            public void onUserReady(User user) {
                ((TextView) mHeaderView.findViewById(R.id.posting_title)).setText(user.getName());
                ImageLoadHelper.loadImage(user.getAvatarUrl(), avatarView, R.drawable.avatar);
            }

            @Override
            public void onNoUserFound() {
                ((TextView) mHeaderView.findViewById(R.id.posting_title)).setText(mActivity.getString(R.string.del_user_txt, "\uD83D\uDEAB"));
            }
        });

        // Drops this posting's COMMENT and FOREIGN_COMMENT events, because the user is now viewing
        // them. They are gathered first and removed in a second loop, so nothing is removed while
        // the values are being iterated.
        HashMap<String, Event> events = UserActivityManager.getInstance().getMapList();
        ArrayList<Event> removeList = new ArrayList<>();
        for (Event e : events.values()) {
            if (e.getParent().equals(mPosting.getMessageId())) {
                if (e.getType() == Event.EventType.COMMENT || e.getType() == Event.EventType.FOREIGN_COMMENT) {
                    removeList.add(e);
                }
            }
        }
        for (Event e : removeList) {
            UserActivityManager.getInstance().removeEvent(e);
        }
        UserActivityManager.getInstance().refreshCounter();


        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentHelper.getInstance().addFragment(mActivity,ProfilePagerFragment.newInstance(mPosting.getUserId()), "");
            }
        });
        // The author's avatar gets a grey border when they are not online.
        if (!UserManager.getInstance().isUserOnline(mPosting.getUserId())) {
            avatarView.setBorderColor(mActivity.getResources().getColor(R.color.grey));
        }

        // Imagepart:
        if (mPosting.getImageUrl() != null) {
            ImageView imageView = (ImageView) mHeaderView.findViewById(R.id.posting_image);
            DisplayMetrics metrics = new DisplayMetrics();
            MainActivity.getInstance().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // The image is sized to a 16:9 ratio of the screen width minus the accent width.
            // Integer division truncates before the multiply: a width of 1000 gives 1000 / 16 =
            // 62, then 62 * 9 = 558 rather than 562.
            int width = metrics.widthPixels - getResources().getDimensionPixelSize(R.dimen.accent_width);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageView.getLayoutParams();
            params.height = width / 16 * 9;
            imageView.setLayoutParams(params);
            imageView.setVisibility(View.VISIBLE);
            ImageLoadHelper.loadImage(mPosting.getImageUrl(), imageView, R.drawable.img_default);
        }

        // Textpart:
        TextView messageView = (TextView) mHeaderView.findViewById(R.id.posting_text);
        messageView.setText(mPosting.getText());
        // Linkify marks web URLs, and the movement method set next makes those links respond to
        // taps.
        Linkify.addLinks(messageView, Linkify.WEB_URLS);
        messageView.setMovementMethod(LinkMovementMethod.getInstance(mActivity));

        TextView timeView = ((TextView) mHeaderView.findViewById(R.id.posting_time));
        timeView.setText(DateHelper.formatTime(mPosting.getTime()));

        // A cached thread is shown at once and the spinner hidden. The server load below still
        // runs and then replaces the adapter.
        List<Comment> localComments = CommentsManager.getInstance().getCommentThread(mPosting.getMessageId());
        if (localComments != null) {
            loadingView.setVisibility(View.GONE);
            processComments(localComments);
        }
        loadComments(loadingView, mDialogId);

        if (mPollingMode) {
            mRootView.postDelayed(mCommentPolling, POLLING_INTERVAL);
        }

        View buttonComment = view.findViewById(R.id.posting_layout_button_comment);
        buttonComment.setVisibility(View.VISIBLE);

        // Events:
        buttonComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mGoToInput = true;
                // Polling-mode postings open the input as COMMENT_INJECT; locally known ones open
                // it as COMMENT.
                mManager.openInput(mPollingMode ? QuickbloxManager.MessageType.COMMENT_INJECT : QuickbloxManager.MessageType.COMMENT, mPosting, mPosting.isFromLounge());
            }
        });

        final TextView buttonLikeText = (TextView) mFooterView.findViewById(R.id.posting_button_like_text);
        final ImageView buttonLikeIcon = (ImageView) mFooterView.findViewById(R.id.posting_button_like_icon);
        mButtonLike.setVisibility(View.VISIBLE);
        buttonLikeText.setText(mPosting.isLiked() ? R.string.posting_dislike : R.string.posting_like);
        buttonLikeIcon.setColorFilter(mPosting.isLiked() ? getResources().getColor(R.color.red) : getResources().getColor(R.color.cyan));

        mButtonLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only registered users can like. Others get an error dialog whose action opens
                // the onboarding screen.
                if (UserManager.getInstance().getUserState() == UserManager.UserState.REGISTERED) {
                    if (mPosting.isLiked()) {
                        // Each tap toggles the like. It calls likeMessage, moves the author's
                        // ranking like count by 1 in the matching direction, and then updates the
                        // local count and flag so the label and colour below reflect the new
                        // state.
                        QuickbloxManager.getInstance().likeMessage(mPosting, false, !mPollingMode);
                        QuickbloxManager.getInstance().changeRankingValue(mPosting.getUserId(), QuickbloxManager.DataKey.RANKING_LIKE_COUNT, -1);
                        mPosting.changeLikeCount(-1);
                        mPosting.setLiked(false);
                    } else {
                        QuickbloxManager.getInstance().likeMessage(mPosting, true, !mPollingMode);
                        QuickbloxManager.getInstance().changeRankingValue(mPosting.getUserId(), QuickbloxManager.DataKey.RANKING_LIKE_COUNT, 1);
                        mPosting.changeLikeCount(+1);
                        mPosting.setLiked(true);
                    }
                    buttonLikeText.setText(mPosting.isLiked() ? R.string.posting_dislike : R.string.posting_like);
                    buttonLikeIcon.setColorFilter(mPosting.isLiked() ? getResources().getColor(R.color.red) : getResources().getColor(R.color.cyan));
                } else {
                    DialogHelper.errorDialog(mActivity.getString(R.string.txt_please_reg), new Runnable() {
                        @Override
                        public void run() {
                            FragmentHelper.getInstance().addFragment(mActivity, UserOnBoardingScreen.newInstance(null), "Anmelden");
                        }
                    });
                }
            }
        });
        // Setting the listener makes the button clickable; it stays inert while the remote like
        // state is still pending.
        if (mButtonLike.getAlpha() < 1) {
            mButtonLike.setClickable(false);
        }

        // The author sees a delete button, and everyone else sees a report button.
        if (mPosting.getUserId() == UserManager.getInstance().getCurrentUserId()) {
            View buttonDelete = mFooterView.findViewById(R.id.posting_layout_button_delete);
            buttonDelete.setVisibility(View.VISIBLE);
            buttonDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // On successful deletion the fragment goes back and marks mIsBack. A later
                    // remote-delete dialog then does not pop a second fragment.
                    mManager.deleteMessage(mPosting, new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.getInstance().onBackPressed();
							mIsBack=true;
                        }
                    }, !mPollingMode);
                }
            });
        } else {
            View buttonReport = mFooterView.findViewById(R.id.posting_layout_button_report);
            buttonReport.setVisibility(View.VISIBLE);
            buttonReport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (NavigationHelper.checkUserState(mActivity, UserManager.UserState.REGISTERED)) {
                        DialogHelper.reportPostDialog(mActivity, mPosting);
                    }
                }
            });
        }

    }

    /**
     * Loads from the first comment and renders the result.
     */
    private void loadComments(final View loadingView, String dialogId) {
        loadComments(loadingView, dialogId, 0, true);
    }
    /**
     * Pages recursively: while the server reports reachLimit and a thread exists, it asks again
     * with skip set to the current thread size, e.g. 100 loaded gives skip 100. Only the final
     * page renders, and only when processComents is true. The spinner is hidden at that point as
     * well.
     */
    private void loadComments(final View loadingView, final String dialogId, int skip, final boolean processComents) {
        QuickbloxManager.getInstance().loadCommentsForMessage(new QuickbloxManager.ICommentsReady() {
            @Override
            public void onCommentsReady(boolean successful, boolean reachLimit) {
                // The response may arrive after mPosting changed state, so the thread is read
                // fresh here.
                if(mPosting!=null) {
                    List<Comment> comments = CommentsManager.getInstance().getCommentThread(mPosting.getMessageId());
                    if (comments != null && reachLimit) {
                        loadComments(loadingView, dialogId, comments.size(), processComents);
                    } else {
                        if(processComents) {
                            processComments(comments);
                            if (loadingView != null) {
                                loadingView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }
        }, mPosting.getMessageId(), dialogId, skip);
    }

    /**
     * Builds a new adapter on each call. Its observer shows the header's comments circle only
     * while the adapter has rows.
     */
    private void processComments(List<Comment> comments) {
        mAdapter = new CommentsAdapter(mActivity, comments, mManager);
        mAdapter.registerDataSetObserver(new DataSetObserver() {

            @Override
            public void onChanged() {
                mHeaderView.findViewById(R.id.comments_circle).setVisibility(mAdapter.getCount() > 0 ? View.VISIBLE : View.GONE);
            }
        });

        // The reload button is hidden first, so a thread of PREVIEW_COUNT or fewer comments leaves
        // it hidden.
        mReloadButton = mFooterView.findViewById(R.id.comments_reload_button);
        mReloadButton.setVisibility(View.GONE);
        int commentsCount = mAdapter.getComentCount();
        if (commentsCount > PREVIEW_COUNT) {
            ((TextView) mFooterView.findViewById(R.id.comments_reload_count)).setText(
                    mActivity.getResources().getQuantityString(R.plurals.comments, commentsCount - PREVIEW_COUNT, commentsCount - PREVIEW_COUNT));
            mReloadButton.setVisibility(View.VISIBLE);
            mReloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping expands the list to every comment and hides the button for good.
                    mReloadButton.setVisibility(View.GONE);
                    mAdapter.showAll();
                }
            });
        }
        // Replacing the adapter keeps the header and footer views added in onViewCreated.
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read from the arguments rather than mPosting, so it is set even while a polled posting
        // is still being fetched.
        ACTIVE_MESSAGE_ID = getArguments().getString(ARG_MESSAGE_ID);
        SEND_PUSH_FOR_COMMENT = false;
        try {
            CommentsManager.getInstance().registerCommentsListener(mPosting.getMessageId(), this);
        } catch (NullPointerException ex) {
        }

        // Called on each resume, so the delete callback is set again after returning to this
        // fragment.
        registerDeleteCallback();
    }

    /**
     * Does nothing while mPosting is still null.
     */
    private void registerDeleteCallback() {
        try {
            // When the posting is deleted elsewhere, an error dialog is shown. Confirming it pops
            // this fragment unless mIsBack shows the user already left after their own delete.
            QuickbloxManager.getInstance().setDeleteCallback(mPosting.getMessageId(), new QuickbloxManager.PostIsDeletedCallback() {
                @Override
                public void deleting() {
                    DialogHelper.errorDialog(mActivity.getString(R.string.delete_posting_detail), new Runnable() {
                        @Override
                        public void run() {
							if(!mIsBack) {
								mActivity.popFragment();
							}
                        }
                    });
                }
            });
        } catch (NullPointerException ex) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        SEND_PUSH_FOR_COMMENT = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ACTIVE_MESSAGE_ID = "";
        // When the user left for the comment input, the listener stays registered for this
        // posting.
        if (!mGoToInput) {
            try {
                CommentsManager.getInstance().unregisterCommentsListener(mPosting.getMessageId());
            } catch (NullPointerException ex) {
            }
        }
        // The delete callback is removed on every destroy, independent of mGoToInput.
        QuickbloxManager.getInstance().removeDeleteCallback();
    }

	@Override
	public void onCommentsChanged() {
		// Work is posted to the UI thread because the adapter and the footer views are updated
		// below.
		MainActivity.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mPosting != null) {
					if (mPosting.isFromLounge()) {
						// The manager is re-chosen from the posting's origin, since in polling
						// mode onCreate leaves mManager on LoungeManager even for timeline
						// postings.
						mManager = LoungeManager.getInstance();
					} else {
						mManager = TimelineManager.getInstance();
					}
					// The comment list is read and handed to the adapter while holding the
					// manager's lock.
					synchronized (mManager) {
						if (mAdapter != null) {
							List<Comment> comments = mManager.getCommentsForMessage(mPosting.getMessageId());
							mAdapter.setComments(comments);
							int commentsCount = comments.size();
							// mReloadButton stays null until processComments has run once, so the
							// footer count is only refreshed after that.
							if (commentsCount > PREVIEW_COUNT && mReloadButton != null) {
								((TextView) mFooterView.findViewById(R.id.comments_reload_count)).setText(
										mActivity.getResources().getQuantityString(R.plurals.comments, commentsCount - PREVIEW_COUNT, commentsCount - PREVIEW_COUNT));
								mReloadButton.setVisibility(View.VISIBLE);
								mReloadButton.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										mReloadButton.setVisibility(View.GONE);
										mAdapter.showAll();
									}
								});
							}
						}
					}
				}
			}
		});
	}

	/**
	 * Returns the message id from the arguments, even while the posting itself is not loaded.
	 */
	public String getParentId() {
		return mMessageId;
	}
}
