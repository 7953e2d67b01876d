/*
 * Feeds a list of comments into item_comment rows, larger time value first, and shows at most
 * three until showAll is called. Each row gets its time and linkified text at once. The author
 * name, avatar and favourite star arrive later through a user-lookup callback, which is ignored
 * once the row shows another comment. A long press starts a selection mode: the navigation title
 * is blanked, and a submit button deletes the comment if the current user wrote it or opens a
 * report dialog otherwise. A full-screen overlay ends the mode on the next touch, and the selected
 * row and saved title are held in fields shared with resetSelection.
 */
package de.caldetix.lokin.adapters;

import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.makeramen.RoundedImageView;

import de.caldetix.lokin.R;
import de.caldetix.lokin.activities.MainActivity;
import de.caldetix.lokin.fragments.ProfilePagerFragment;
import de.caldetix.lokin.helpers.DateHelper;
import de.caldetix.lokin.helpers.DialogHelper;
import de.caldetix.lokin.helpers.FragmentHelper;
import de.caldetix.lokin.helpers.ImageLoadHelper;
import de.caldetix.lokin.helpers.LogHelper;
import de.caldetix.lokin.helpers.NavigationHelper;
import de.caldetix.lokin.managers.QuickbloxManager;
import de.caldetix.lokin.managers.TimelineBaseManager;
import de.caldetix.lokin.managers.UserManager;
import de.caldetix.lokin.models.User;
import de.caldetix.lokin.models.timeline.Comment;
import de.caldetix.lokin.tools.LinkMovementMethod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CommentsAdapter extends BaseAdapter {

    private MainActivity mActivity;
    /**
     * Private copy of the comments, re-sorted by notifyDataSetChanged; the delete callback removes
     * entries from it directly.
     */
    private ArrayList<Comment> mComments;

    /**
     * Navigation title saved on long press and put back by resetSelection.
     */
    private String mBackUpTitle;
    /**
     * Row currently in selection mode, or null when none; resetSelection uses it to hide that
     * row's overlay.
     */
    private View mSelectedView;
    /**
     * While false, getCount caps the rows at three; only showAll sets it and nothing here clears
     * it.
     */
    private boolean mShowAll = false;
    /**
     * Performs comment deletion; the adapter changes its own list only when the manager runs the
     * completion callback.
     */
    private TimelineBaseManager mManager;

    public CommentsAdapter(MainActivity context, List<Comment> comments, TimelineBaseManager manager) {
        super();

        if (null == comments) {
            mComments = new ArrayList<Comment>();
        } else {
            // The ArrayList copy keeps later changes to the caller's list out of the adapter,
            // though the Comment objects themselves are shared.
            mComments = new ArrayList<Comment>(comments);
        }
        mActivity = context;
        mManager = manager;

        // Sorts descending because commentB is compared against commentA, so the comment with the
        // larger getTime() value comes first.
        Collections.sort(mComments, new Comparator<Comment>() {

            public int compare(Comment commentA, Comment commentB) {
                return Double.compare(commentB.getTime().getTime(),
                        commentA.getTime().getTime());
            }
        });
    }

    public int getCount() {
        // Example: with 5 comments this returns 3 until showAll is called, then 5; with 2 comments
        // it returns 2 either way.
        return mShowAll ? mComments.size() : Math.min(3, mComments.size());
    }

    /**
     * Full number of comments regardless of mShowAll, unlike getCount.
     */
    public int getComentCount() {
        return mComments.size();
    }

    public Object getItem(int position) {
        return mComments.get(position);
    }

    public long getItemId(int position) {
        // Ids follow positions, so they change when the list is re-sorted or shrinks.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        final View newView;

        ViewHolder holder;

        // Child views are looked up and cached in a ViewHolder only for a new row; recycled rows
        // reuse the holder from their tag.
        if (convertView == null) {
            newView = LayoutInflater.from(mActivity).inflate(
                    R.layout.item_comment, parent, false);

            holder = new ViewHolder();
            holder.comment_star = newView.findViewById(R.id.comment_star);
            holder.comment_title = (TextView) newView
                    .findViewById(R.id.comment_title);
            holder.comment_time = (TextView) newView
                    .findViewById(R.id.comment_time);
            holder.comment_text = (TextView) newView
                    .findViewById(R.id.comment_text);
            holder.avatar = (RoundedImageView) newView
                    .findViewById(R.id.comment_avatar);
            newView.setTag(holder);
        } else {
            newView = convertView;
            holder = (ViewHolder) newView.getTag();
        }

        // Clears everything a previous comment may have filled into a recycled row, so nothing
        // stale shows while the user lookup is pending.
        holder.comment_star.setVisibility(View.GONE);
        holder.comment_title.setText("");
        holder.comment_time.setText("");
        holder.comment_text.setText("");
        holder.avatar.setImageResource(R.drawable.avatar);

        final Comment comment = mComments.get(position);
        // Records which comment this row now shows; both user callbacks compare against it to drop
        // results for a comment the row no longer displays.
        holder.boundComment = comment;

        final ImageView avatarView = holder.avatar;
        final ViewHolder userHolder = holder;

        // The lookup fills name, avatar and star; its callback may run after the row was rebound,
        // hence the guard in both branches.
        UserManager.getInstance().getUser(comment.getUserId(),
                new QuickbloxManager.IUserReady() {

                    @Override
                    public void onUserReady(User user) {
                        if (userHolder.boundComment != comment) {
                            return;
                        }
                        ImageLoadHelper.loadImage(user.getAvatarUrl(),
                                avatarView, R.drawable.avatar);

                        // Star visibility reflects the current user's favourites at the moment the
                        // callback runs.
                        userHolder.comment_star
                                .setVisibility(UserManager.getInstance()
                                        .isUserFavorite(user.getId()) ? View.VISIBLE
                                        : View.GONE);
                        userHolder.comment_title.setText(user.getName());
                    }

                    @Override
                    public void onNoUserFound() {
                        if (userHolder.boundComment != comment) {
                            return;
                        }
                        avatarView.setImageResource(R.drawable.avatar);
                        userHolder.comment_star.setVisibility(View.GONE);
                        // For a missing author the title comes from del_user_txt with a symbol
                        // passed as its format argument.
                        userHolder.comment_title.setText(mActivity
                                .getString(R.string.del_user_txt, "\uD83D\uDEAB"));
                    }
                });

        // A fresh listener is set on every bind, replacing the one from the row's previous
        // comment; tapping the avatar opens that author's profile pager.
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentHelper.getInstance().addFragment(
                        mActivity,
                        ProfilePagerFragment.newInstance(comment.getUserId()),
                        "");
            }
        });

        // The time follows the title with a " - " prefix, so a row reads as name then time.
        holder.comment_time.setText(" - "
                + DateHelper.formatTime(comment.getTime()));
        holder.comment_text.setText(comment.getText());

        // Web URLs in the text become links, and the custom movement method makes them respond to
        // taps.
        Linkify.addLinks(holder.comment_text, Linkify.WEB_URLS);
        holder.comment_text.setMovementMethod(LinkMovementMethod
                .getInstance(mActivity));

        // Returning true consumes the long press so no normal click follows it.
        newView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // Removes any click listener from the row before entering selection mode.
                v.setOnClickListener(null);

                // The current title is saved before it is blanked so resetSelection can restore
                // it.
                mBackUpTitle = NavigationHelper.getInstance().getCurrentTitle(
                        mActivity);
                mSelectedView = v;

                NavigationHelper.getInstance().setTitle(mActivity, "");
                // If the row has no comment_overlay, findViewById returns null; the catch swallows
                // that and selection continues.
                try {
                    v.findViewById(R.id.comment_overlay).setVisibility(
                            View.VISIBLE);
                } catch (Exception e) {
                    // no-op
                }

                // The author id is compared with the current user's id to pick delete or report
                // for the submit button.
                if (comment.getUserId() == UserManager.getInstance()
                        .getCurrentUserId()) {
                    NavigationHelper.getInstance().setSubmitOnClickListener(
                            mActivity, new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    try {
                                        // The list changes only inside the completion Runnable,
                                        // after the manager reports the deletion;
                                        // notifyDataSetChanged then re-sorts and refreshes, and
                                        // resetSelection leaves selection mode.
                                        mManager.deleteComment(comment,
                                                new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        mComments.remove(comment);
                                                        notifyDataSetChanged();
                                                        resetSelection();
                                                    }
                                                });
                                    } catch (NullPointerException e) {
                                        // A NullPointerException during the delete call is only
                                        // logged, and the selection stays open.
                                        LogHelper.e("CommentView", "", e);
                                    }
                                }
                            }, R.drawable.profil_delete_25);
                } else {
                    NavigationHelper
                            .getInstance()
                            .setSubmitOnClickListener(mActivity,
                                    new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            DialogHelper
                                                    .reportCommentDialog(
                                                            mActivity,
                                                            comment);
                                        }
                                    },
                                    R.drawable.timeline_report_comment);
                }

                // The overlay covers the activity; any touch on it ends selection mode and is
                // consumed by returning true.
                mActivity.findViewById(R.id.main_overlay).setVisibility(
                        View.VISIBLE);
                mActivity.findViewById(R.id.main_overlay).setOnTouchListener(
                        new View.OnTouchListener() {

                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                resetSelection();
                                return true;
                            }
                        });

                return true;
            }
        });

        return newView;
    }

    /**
     * Per-row cache of child views plus the comment currently bound, kept as the row's tag.
     */
    static class ViewHolder {
        TextView comment_title;
        TextView comment_time;
        View comment_star;
        TextView comment_text;
        RoundedImageView avatar;
        Comment boundComment;
    }

    /**
     * Title, submit button and row overlay are restored only while a row is selected. The main
     * overlay is hidden and its touch listener removed in every case, so a second call does no
     * harm.
     */
    private void resetSelection() {
        if (mSelectedView != null) {
            NavigationHelper.getInstance().setTitle(mActivity, mBackUpTitle);
            NavigationHelper.getInstance().hideSubmitButton(mActivity);

            try {
                mSelectedView.findViewById(R.id.comment_overlay)
                        .setVisibility(View.GONE);
            } catch (Exception e) {
                // no-op
            }
            mSelectedView = null;
        }

        mActivity.findViewById(R.id.main_overlay).setOnTouchListener(null);
        mActivity.findViewById(R.id.main_overlay).setVisibility(View.GONE);
    }

    /**
     * Shows every comment instead of the first three; the setting stays for the adapter's
     * lifetime.
     */
    public void showAll() {
        mShowAll = true;

        notifyDataSetChanged();
    }

    /**
     * Replaces the list with a copy of the given one, or an empty list for null; mShowAll keeps
     * its value.
     */
    public void setComments(List<Comment> comments) {
        if (null == comments) {
            mComments = new ArrayList<Comment>();
        } else {
            mComments = new ArrayList<Comment>(comments);
        }

        notifyDataSetChanged();
    }

    /* (non-Javadoc)
     * @see android.widget.BaseAdapter#notifyDataSetChanged()
     */
    @Override
    public void notifyDataSetChanged() {
        // Sorting here keeps the larger-time-first order after setComments or a deletion, since
        // both refresh through this method.
        Collections.sort(mComments, new Comparator<Comment>() {

            public int compare(Comment commentA, Comment commentB) {
                return Double.compare(commentB.getTime().getTime(),
                        commentA.getTime().getTime());
            }
        });
        super.notifyDataSetChanged();
    }
}
