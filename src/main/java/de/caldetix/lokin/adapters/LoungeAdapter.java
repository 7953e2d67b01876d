/*
 * Draws lounge timeline postings, each as a vertical container holding a divider and a posting
 * layout, and reuses both when a row is recycled. Text, time and accent colour are set on every
 * bind. User postings then go to createTimelineUserPosting from the base adapter, while other
 * postings get a title, a default avatar and no click handlers. A lounge welcome posting also gets
 * linked, unlimited text and a button whose action depends on whether the user is registered. The
 * holder keeps the layout's original text settings, and every bind restores them before any
 * override.
 */
package de.caldetix.lokin.adapters;

import android.text.method.MovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.makeramen.RoundedImageView;

import de.caldetix.lokin.R;
import de.caldetix.lokin.activities.MainActivity;
import de.caldetix.lokin.fragments.UserOnBoardingScreen;
import de.caldetix.lokin.helpers.DateHelper;
import de.caldetix.lokin.helpers.FragmentHelper;
import de.caldetix.lokin.helpers.ImageLoadHelper;
import de.caldetix.lokin.managers.LoungeManager;
import de.caldetix.lokin.managers.QuickbloxManager;
import de.caldetix.lokin.managers.UserManager;
import de.caldetix.lokin.models.timeline.TimelineItem;
import de.caldetix.lokin.models.timeline.TimelinePosting;
import de.caldetix.lokin.models.timeline.TimelinePostingLoungeWelcome;
import de.caldetix.lokin.models.timeline.TimelinePostingUser;
import de.caldetix.lokin.tools.LinkMovementMethod;

import java.util.concurrent.CopyOnWriteArrayList;

public class LoungeAdapter extends TimelineBaseAdapter {

    public LoungeAdapter(MainActivity context,
            CopyOnWriteArrayList<TimelineItem> items) {
        super(context, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every item in the list must be a TimelinePosting, or this cast throws.
        final TimelinePosting itemPosting = (TimelinePosting) getItem(position);

        final View itemLayout;
        final View divider;
        PostingHolder postingHolder;

        if (null == convertView) {
            // A new row wraps two children, the divider at index 0 and the posting layout at index
            // 1; the recycled branch reads them back by that order.
            final LinearLayout parentView = new LinearLayout(mActivity);
            divider = LayoutInflater.from(mActivity).inflate(
                    R.layout.timeline_divider, parentView, false);
            parentView.setOrientation(LinearLayout.VERTICAL);
            parentView.addView(divider);

            // Inflated with the list as layout parent but not attached to it, then added to the
            // wrapper.
            itemLayout = LayoutInflater.from(mActivity)
                    .inflate(R.layout.timeline_item_posting, parent, false);
            parentView.addView(itemLayout);

            convertView = parentView;

            postingHolder = new PostingHolder(convertView);
            convertView.setTag(postingHolder);
        } else {
            final LinearLayout parentView = (LinearLayout) convertView;
            divider = parentView.getChildAt(0);
            itemLayout = parentView.getChildAt(1);

            postingHolder = (PostingHolder) convertView.getTag();
        }

        // Only the first row is drawn without a divider above it.
        if (position > 0) {
            divider.setVisibility(View.VISIBLE);
        } else {
            divider.setVisibility(View.GONE);
        }

        // If the posting layout carries a UserPostingViewHolder tag, its messageId is set to
        // "unknown" before the row is rebound.
        UserPostingViewHolder hpHolder = (UserPostingViewHolder) itemLayout
                .getTag();
        if (null != hpHolder) {
            hpHolder.messageId = "unknown";
        }

        // Movement method and max lines go back to the values captured when the row was created,
        // undoing link handling and unlimited lines left from a welcome posting.
        postingHolder.timeline_item_text.setText(itemPosting.getText());
        postingHolder.timeline_item_text
                .setMovementMethod(postingHolder.timeline_item_text_movement);
        postingHolder.timeline_item_text
                .setMaxLines(postingHolder.timeline_item_text_max_lines);
        postingHolder.timeline_item_time.setText(DateHelper.formatTime(itemPosting.getTime()));
        postingHolder.timeline_item_accent.setBackgroundColor(itemPosting.getAccentColor());
        postingHolder.timeline_item_avatar.setBorderColor(itemPosting.getAccentColor());

        // The like bar is hidden for every lounge posting.
        postingHolder.timeline_item_layout_likebar.setVisibility(View.GONE);

        // User postings are filled by the base adapter's createTimelineUserPosting on the posting
        // layout.
        if (itemPosting instanceof TimelinePostingUser) {
            createTimelineUserPosting((TimelinePostingUser) itemPosting,
                    itemLayout, true);
        } else {
            // Other postings get their image container emptied, the title set and the avatar
            // loaded with timeline_lokin_50 as fallback.
            postingHolder.timeline_item_image_container.removeAllViews();
            postingHolder.timeline_item_title.setText(itemPosting.getTitle());
            ImageLoadHelper.loadImage(itemPosting.getAvatarUrl(),
                    postingHolder.timeline_item_avatar,
                    R.drawable.timeline_lokin_50);

            // Removes click handlers so a recycled row does not keep those from an earlier
            // binding.
            postingHolder.timeline_item_avatar.setOnClickListener(null);
            postingHolder.timeline_item_accent.setOnClickListener(null);
        }

        // Welcome text is linkified, made tappable and shown without a line limit; these settings
        // are undone at the top of the next bind.
        if (itemPosting instanceof TimelinePostingLoungeWelcome) {
            Linkify.addLinks(postingHolder.timeline_item_text, Linkify.WEB_URLS);
            postingHolder.timeline_item_text
                    .setMovementMethod(LinkMovementMethod
                            .getInstance(mActivity));
            postingHolder.timeline_item_text
                    .setMaxLines(Integer.MAX_VALUE);

            // The button's arrow and label take the posting's accent colour.
            postingHolder.timeline_item_layout_button.setVisibility(View.VISIBLE);
            postingHolder.timeline_item_button_arrow
                    .setColorFilter(itemPosting.getAccentColor());
            postingHolder.timeline_item_button_text
                    .setTextColor(itemPosting.getAccentColor());
            
            // Unregistered users get a register button that opens the onboarding screen; all
            // others get one that opens public message input.
            if(UserManager.getInstance().getUserState() == UserManager.UserState.UNREGISTERED) {
                postingHolder.timeline_item_button_text.setText(mActivity.getString(R.string.reg_now));
                
                postingHolder.timeline_item_layout_button
                    .setOnClickListener(new View.OnClickListener() {
    
                        @Override
                        public void onClick(View v) {
                            FragmentHelper.getInstance()
                                    .addFragment(mActivity,
                                            UserOnBoardingScreen.newInstance(null),
                                                    "Anmelden");
                            
                        }
                    });
                
            } else {
                postingHolder.timeline_item_button_text.setText(mActivity.getString(R.string.lounge_welcome_teaser_button));
                
                postingHolder.timeline_item_layout_button
                        .setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                LoungeManager
                                        .getInstance()
                                        .openInput(
                                                QuickbloxManager.MessageType.PUBLIC,
                                                            null
                                                );
                            }
                        });
            }
        } else {
            // The button is hidden for every other posting, so a recycled welcome row does not
            // keep it.
            postingHolder.timeline_item_layout_button.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Caches the posting's child views for a wrapper row and is stored as that row's tag.
     */
    private class PostingHolder {

        TextView timeline_item_text;
        MovementMethod timeline_item_text_movement;
        int timeline_item_text_max_lines;
        TextView timeline_item_time;
        View timeline_item_accent;
        TextView timeline_item_title;
        RoundedImageView timeline_item_avatar;

        View timeline_item_layout_likebar;
        LinearLayout timeline_item_image_container;

        View timeline_item_layout_button;
        ImageView timeline_item_button_arrow;
        TextView timeline_item_button_text;

        public PostingHolder(View convertView) {
            timeline_item_text = (TextView) convertView
                    .findViewById(R.id.timeline_item_text);
            // Captured once from the freshly inflated layout; getView restores these defaults on
            // each bind.
            timeline_item_text_movement = timeline_item_text.getMovementMethod();
            timeline_item_text_max_lines = timeline_item_text.getMaxLines();
            timeline_item_time = (TextView) convertView
                    .findViewById(R.id.timeline_item_time);
            timeline_item_accent = (View) convertView
                    .findViewById(R.id.timeline_item_accent);
            timeline_item_title = (TextView) convertView
                    .findViewById(R.id.timeline_item_title);
            timeline_item_avatar = (RoundedImageView) convertView
                    .findViewById(R.id.timeline_item_avatar);

            timeline_item_layout_likebar = convertView
                    .findViewById(R.id.timeline_item_layout_likebar);
            timeline_item_image_container = (LinearLayout) convertView
                    .findViewById(R.id.timeline_item_image_container);

            timeline_item_layout_button = convertView
                    .findViewById(R.id.timeline_item_layout_button);
            timeline_item_button_arrow = (ImageView) convertView
                    .findViewById(R.id.timeline_item_button_arrow);
            timeline_item_button_text = (TextView) convertView
                    .findViewById(R.id.timeline_item_button_text);
        }
    }
}
