/*
 * Binds a timeline posting to a row view and keeps its author, comment count, like count and
 * picture up to date as asynchronous results arrive. createTimelineUserPosting reuses a
 * UserPostingViewHolder stored in the view's tag and writes the posting's message id into it.
 * Every user, comment and like callback first checks that this id still matches, so a late result
 * cannot overwrite a row that has since been rebound to another posting. Comment and like counts
 * are cached per message id for 30 seconds. Like taps change the posting, any cached entry and the
 * view together through updateLikeView. getView here returns null, so rows only appear through an
 * override.
 */
package de.caldetix.lokin.adapters;

import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.makeramen.RoundedImageView;

import de.caldetix.lokin.R;
import de.caldetix.lokin.activities.MainActivity;
import de.caldetix.lokin.fragments.PostingDetailFragment;
import de.caldetix.lokin.fragments.ProfilePagerFragment;
import de.caldetix.lokin.fragments.UserOnBoardingScreen;
import de.caldetix.lokin.helpers.DialogHelper;
import de.caldetix.lokin.helpers.FragmentHelper;
import de.caldetix.lokin.helpers.ImageLoadHelper;
import de.caldetix.lokin.helpers.LinkShortener;
import de.caldetix.lokin.managers.LoungeManager;
import de.caldetix.lokin.managers.QuickbloxManager;
import de.caldetix.lokin.managers.TimelineBaseManager;
import de.caldetix.lokin.managers.TimelineManager;
import de.caldetix.lokin.managers.UserManager;
import de.caldetix.lokin.models.CountToLife;
import de.caldetix.lokin.models.User;
import de.caldetix.lokin.models.timeline.TimelineItem;
import de.caldetix.lokin.models.timeline.TimelinePostingUser;
import de.caldetix.lokin.tools.LinkMovementMethod;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * class for timeline posting adapters
 */
public class TimelineBaseAdapter extends BaseAdapter {

    /**
     * Lifetime of a cached count, in milliseconds. A cached entry younger than this is shown as it
     * is, and an older one is fetched again.
     */
    private static final long COUNT_TIME_TO_LIFE = 30 * 1000;

    /**
     * The same list object the constructor receives, not a copy. Changes made by its owner show up
     * on the next getCount or getItem call.
     */
    protected CopyOnWriteArrayList<TimelineItem> mItems;
    protected MainActivity mActivity;
    /**
     * Cached like counts and liked flags, keyed by message id. An entry is created only from a
     * fetched result, and like taps adjust an entry that already exists.
     */
    private HashMap<String, CountToLife> mLikes = new HashMap<>();
    /**
     * Cached comment counts, keyed by the id that the comment count callback passes back.
     */
    private HashMap<String, CountToLife> mComments = new HashMap<>();


    public TimelineBaseAdapter(MainActivity activity, CopyOnWriteArrayList<TimelineItem> items) {
        mActivity = activity;
        mItems = items;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public TimelineItem getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int i) {
        // The row id is the item's hashCode, so how stable it is depends on how TimelineItem
        // defines hashCode.
        return getItem(i).hashCode();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // This adapter builds no rows itself. A list shows rows only when an override returns
        // views, using createTimelineUserPosting to fill them.
        return null;
    }

    /**
     * fromLounge only picks the dialog id used for the comment count query. The manager that
     * handles comments and deletes is chosen from the posting's own isFromLounge flag.
     */
    protected void createTimelineUserPosting(final TimelinePostingUser postingUser, View view, final boolean fromLounge) {
        final String msgId = postingUser.getMessageId();

        final TimelineBaseManager finalManager;
        // LoungeManager and TimelineManager are both used as TimelineBaseManager, so the later
        // click handlers act through whichever one is chosen here.
        if (postingUser.isFromLounge()) {
            finalManager = LoungeManager.getInstance();
        } else {
            finalManager = TimelineManager.getInstance();
        }

        final UserPostingViewHolder mHolder;
        // A view without a tag is new, so its child views are looked up once and cached. A reused
        // view keeps its holder, and only messageId changes, which is the token the async
        // callbacks compare against.
        if (view.getTag() == null) {
            mHolder = new UserPostingViewHolder(msgId, view);
            view.setTag(mHolder);
        } else {
            mHolder = (UserPostingViewHolder) view.getTag();
            mHolder.messageId = msgId;
        }

        final TextView timeline_item_title = mHolder.timeline_item_title;
        // The title and avatar are reset to blank and placeholder first, so a reused row does not
        // show the previous author until the user lookup returns.
        timeline_item_title.setText("");
        final TextView timeline_item_text = mHolder.timeline_item_text;
        timeline_item_text.setMaxLines(4);
        final View timeline_item_accent = mHolder.timeline_item_accent;
        final RoundedImageView timeline_item_avatar = mHolder.timeline_item_avatar;
        timeline_item_avatar.setImageResource(R.drawable.avatar);

        // When a topic is present, it is put in front of the text in bold, and the whole string is
        // parsed as HTML.
        if (postingUser.getTopic() != null) {
            timeline_item_text.setText(Html.fromHtml("<b>" + postingUser.getTopic() + "</b> " + LinkShortener.shortenLinks(timeline_item_text.getText().toString(), 1)));
        } else {
            timeline_item_text.setText(LinkShortener.shortenLinks(timeline_item_text.getText().toString(), 1));
        }

        // The custom movement method makes links inside the text respond to taps.
        timeline_item_text.setMovementMethod(LinkMovementMethod.getInstance(mActivity));

        // Tapping either the text or the accent strip opens the detail screen for this message id.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentHelper.getInstance().addFragment(mActivity, PostingDetailFragment.newInstance(postingUser.getMessageId()), mActivity.getString(R.string.headline_fragment_posting));
            }
        };

        timeline_item_text.setOnClickListener(listener);
        timeline_item_accent.setOnClickListener(listener);

        // The user lookup may answer later. Both callbacks write only when the holder still shows
        // this message.
        UserManager.getInstance().getUser(postingUser.getUserId(), new QuickbloxManager.IUserReady() {
            @Override
            public void onUserReady(User user) {
                if (postingUser.getMessageId().equals(mHolder.messageId)) {
                    timeline_item_title.setText(user.getName());
                    ImageLoadHelper.loadImage(user.getAvatarUrl(), timeline_item_avatar, R.drawable.avatar);
                }
            }

            @Override
            public void onNoUserFound() {
                if (postingUser.getMessageId().equals(mHolder.messageId)) {
                    timeline_item_avatar.setImageResource(R.drawable.avatar);
                    // A deleted or unknown author gets the placeholder avatar and a formatted
                    // "deleted user" string with a symbol argument.
                    timeline_item_title.setText(mActivity.getString(R.string.del_user_txt, "\uD83D\uDEAB"));
                }
            }
        });

        // The avatar border is grey while the author is offline and cyan while the author is
        // online.
        if (!UserManager.getInstance().isUserOnline(postingUser.getUserId())) {
            timeline_item_avatar.setBorderColor(mActivity.getResources().getColor(R.color.grey));
        } else {
            timeline_item_avatar.setBorderColor(mActivity.getResources().getColor(R.color.cyan));
        }

        mHolder.timeline_item_layout_likebar.setVisibility(View.VISIBLE);

        // fetch comments
        CountToLife ccWrapper = mComments.get(postingUser.getMessageId());
        // The count is refetched when there is no entry or the entry is at least 30000 ms old. For
        // example, an entry cached at t=0 is reused at t=29999 and refetched at t=30000. A "-" is
        // shown while the fetch is running.
        if (ccWrapper == null || (System.currentTimeMillis() - ccWrapper.getTime()) >= COUNT_TIME_TO_LIFE) {
            mHolder.timeline_item_comments.setText("-");
            QuickbloxManager.getInstance().getCommentCount(new QuickbloxManager.ICommentCountReady() {
                @Override
                public void onCommentCountReady(final int commentCounter, String id) {
                    if (postingUser.getMessageId().equals(mHolder.messageId)) {
                        mHolder.timeline_item_comments.setText("" + commentCounter);
                        // The result is cached only if the row still shows this message. A result
                        // that arrives after the row was rebound is thrown away, not cached.
                        mComments.put(id, new CountToLife(commentCounter, System.currentTimeMillis(), false));
                    }
                }
            }, msgId, fromLounge ? QuickbloxManager.getInstance().getCurrentLoungeDialogId() : QuickbloxManager.getInstance().getCurrentDialogId());
        } else {
            // A fresh cached count is shown right away, with no network request.
            mHolder.timeline_item_comments.setText("" + ccWrapper.getCount());
        }

        mHolder.timeline_item_comments_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the comment input through the manager chosen above for this posting.
                finalManager.openInput(QuickbloxManager.MessageType.COMMENT, postingUser, postingUser.isFromLounge());
            }
        });

        final TextView timeline_item_likes = mHolder.timeline_item_likes;
        final ImageView timeline_item_heart = mHolder.timeline_item_heart;
        // The posting's own like state is drawn at once, so the row has a value before the cache
        // check or fetch finishes.
        updateLikeView(postingUser.isLiked(), postingUser.getLikeCount(), timeline_item_likes, timeline_item_heart);

        // fetch likes
        CountToLife cWrapper = mLikes.get(postingUser.getMessageId());
        // The same 30-second rule applies to likes as to comments.
        if (cWrapper == null || (System.currentTimeMillis() - cWrapper.getTime()) >= COUNT_TIME_TO_LIFE) {
            QuickbloxManager.getInstance().getLikeCount(postingUser.getMessageId(), new QuickbloxManager.ILikeCountReady() {
                @Override
                public void onLikeCountReady(int likeCounter, boolean isLiked) {
                    if (postingUser.getMessageId().equals(mHolder.messageId)) {
                        // Storing the fetched state on the posting makes a later tap toggle from
                        // the server's liked flag.
                        postingUser.setLikeCount(likeCounter);
                        postingUser.setLiked(isLiked);
                        updateLikeView(isLiked, likeCounter, timeline_item_likes, timeline_item_heart);
                        mLikes.put(postingUser.getMessageId(), new CountToLife(likeCounter, System.currentTimeMillis(), isLiked));
                    }
                }
            });
        } else {
            updateLikeView(cWrapper.isLiked(), cWrapper.getCount(), timeline_item_likes, timeline_item_heart);
        }

        mHolder.timeline_item_heart_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only registered users can like. Anyone else gets an error dialog whose action
                // opens the onboarding screen.
                if (UserManager.getInstance().getUserState() == UserManager.UserState.REGISTERED) {
                    // The tap toggles based on the posting's current flag. It sends the like or
                    // unlike, changes the author's ranking like count by one, and updates the
                    // local count and flag.
                    if (postingUser.isLiked()) {
                        QuickbloxManager.getInstance().likeMessage(postingUser, false);
                        QuickbloxManager.getInstance().changeRankingValue(postingUser.getUserId(), QuickbloxManager.DataKey.RANKING_LIKE_COUNT, -1);
                        postingUser.changeLikeCount(-1);
                        postingUser.setLiked(false);

                        // mLikes.get returns null when nothing is cached, and the
                        // NullPointerException is swallowed. Adjusting an entry does not reset its
                        // timestamp, so the changed count lasts only until the original 30 seconds
                        // run out.
                        try {
                            mLikes.get(postingUser.getMessageId()).decCount();
                            mLikes.get(postingUser.getMessageId()).setLiked(false);
                        } catch (NullPointerException e) {
                            // no cached like count for this message
                        }
                    } else {
                        QuickbloxManager.getInstance().likeMessage(postingUser, true);
                        QuickbloxManager.getInstance().changeRankingValue(postingUser.getUserId(), QuickbloxManager.DataKey.RANKING_LIKE_COUNT, 1);
                        postingUser.changeLikeCount(1);
                        postingUser.setLiked(true);

                        try {
                            mLikes.get(postingUser.getMessageId()).incCount();
                            mLikes.get(postingUser.getMessageId()).setLiked(true);
                        } catch (NullPointerException e) {
                            // no cached like count for this message
                        }
                    }

                    // The row is redrawn from the posting, which now holds the toggled state.
                    updateLikeView(postingUser.isLiked(), postingUser.getLikeCount(),
                            timeline_item_likes, timeline_item_heart);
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

        final LinearLayout timeline_item_image_container = mHolder.timeline_item_image_container;
        // The picture container is emptied and a fresh picture layout is inflated on every bind,
        // so a reused row never collects more than one picture view.
        timeline_item_image_container.removeAllViews();


        LinearLayout imageItem = (LinearLayout) LayoutInflater.from(mActivity).inflate(R.layout.item_message_picture, null);
        timeline_item_image_container.addView(imageItem);

        final ImageView item_message_image = (ImageView) imageItem.findViewById(R.id.item_message_image);
        item_message_image.setVisibility(View.GONE);
        item_message_image.setImageResource(R.drawable.img_default);

        // The picture height is set to 16:9 of the screen width minus the accent width. Integer
        // division floors before multiplying: 1080 minus 80 gives 1000, then 1000/16 = 62, and
        // 62*9 = 558.
        if (postingUser.getImageId() != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            MainActivity.getInstance().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            metrics.widthPixels -= mActivity.getResources().getDimensionPixelSize(R.dimen.accent_width);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) item_message_image.getLayoutParams();
            params.height = metrics.widthPixels / 16 * 9;
            imageItem.setLayoutParams(params);

            item_message_image.setVisibility(View.VISIBLE);
            // With no URL yet, the image id is parsed as an integer blob id. A non-numeric id
            // stays -1 and nothing is loaded. A resolved URL is stored on the posting, so later
            // binds take the direct load branch.
            if (postingUser.getImageUrl() == null) {
                int blobId = -1;
                try {
                    blobId = Integer.parseInt(postingUser.getImageId());
                } catch (NumberFormatException e) {
                }
                if (blobId != -1) {
                    QuickbloxManager.getInstance().getUrlForBlob(blobId, new QuickbloxManager.IBlobUrlReady() {
                        @Override
                        public void onBlobUrlReady(String url) {
                            postingUser.setImageUrl(url);
                            ImageLoadHelper.loadImage(postingUser.getImageUrl(), item_message_image, R.drawable.img_default);
                        }
                    });
                }
            } else {
                // A known URL is loaded straight away, with no blob lookup.
                ImageLoadHelper.loadImage(postingUser.getImageUrl(), item_message_image);
            }
        } else {
            item_message_image.setVisibility(View.GONE);
        }

        // Tapping the avatar opens the author's profile.
        timeline_item_avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentHelper.getInstance().addFragment(mActivity, ProfilePagerFragment.newInstance(postingUser.getUserId()), "");
            }
        });

        View timeline_item_private_layout = mHolder.timeline_item_private_layout;
        View timeline_item_delete_layout = mHolder.timeline_item_delete_layout;
        timeline_item_private_layout.setVisibility(View.GONE);
        timeline_item_delete_layout.setVisibility(View.GONE);

        // Both action views are hidden first, then exactly one is shown. Your own posting gets the
        // delete action, and any other posting gets the private action, which opens the author's
        // profile.
        if (postingUser.getUserId() == UserManager.getInstance().getCurrentUserId()) {
            timeline_item_delete_layout.setVisibility(View.VISIBLE);
            timeline_item_delete_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finalManager.deleteMessage(postingUser, null);
                }
            });
        } else {
            timeline_item_private_layout.setVisibility(View.VISIBLE);
            timeline_item_private_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FragmentHelper.getInstance().addFragment(mActivity, ProfilePagerFragment.newInstance(postingUser.getUserId()), "");
                }
            });
        }
    }

    /**
     * Liked state is drawn in red and unliked in cyan. The same color is used for the heart tint
     * and the count text.
     */
    protected void updateLikeView(boolean isLiked, int likeCounter, TextView timeline_item_likes, ImageView timeline_item_heart) {
        int color;
        if (isLiked) {
            color = mActivity.getResources().getColor(R.color.red);
        } else {
            color = mActivity.getResources().getColor(R.color.cyan);
        }
        timeline_item_likes.setText("" + likeCounter);
        timeline_item_heart.setColorFilter(color);
        timeline_item_likes.setTextColor(color);
    }

    /**
     * Holds the row's child views so findViewById runs once per view. messageId is the token that
     * tells async callbacks whether the row still shows their posting.
     */
    public class UserPostingViewHolder {
        View timeline_item_layout_likebar;
        TextView timeline_item_comments, timeline_item_title, timeline_item_text, timeline_item_likes;
        View timeline_item_accent, timeline_item_private_layout, timeline_item_delete_layout, timeline_item_comments_layout, timeline_item_heart_layout;
        RoundedImageView timeline_item_avatar;
        ImageView timeline_item_heart, item_message_image;
        LinearLayout timeline_item_image_container;
        String messageId;

        public UserPostingViewHolder(String msgId, View view) {
            messageId = msgId;

            timeline_item_layout_likebar = view.findViewById(R.id.timeline_item_layout_likebar);
            timeline_item_comments = (TextView) view.findViewById(R.id.timeline_item_comments);
            timeline_item_comments_layout = view.findViewById(R.id.timeline_item_comments_layout);
            timeline_item_title = (TextView) view.findViewById(R.id.timeline_item_title);
            timeline_item_text = (TextView) view.findViewById(R.id.timeline_item_text);
            timeline_item_accent = view.findViewById(R.id.timeline_item_accent);
            timeline_item_avatar = (RoundedImageView) view.findViewById(R.id.timeline_item_avatar);
            timeline_item_likes = (TextView) view.findViewById(R.id.timeline_item_likes);
            timeline_item_heart = (ImageView) view.findViewById(R.id.timeline_item_heart);
            timeline_item_heart_layout = view.findViewById(R.id.timeline_item_heart_layout);
            timeline_item_private_layout = view.findViewById(R.id.timeline_item_private_layout);
            timeline_item_delete_layout = view.findViewById(R.id.timeline_item_delete_layout);
            timeline_item_image_container = (LinearLayout) view.findViewById(R.id.timeline_item_image_container);
            item_message_image = (ImageView) view.findViewById(R.id.item_message_image);
        }
    }
}
