/*
 * Shows ranking entries in a list, recycling rows through a ViewHolder stored as each view's tag.
 * Every getView call first resets the row to a neutral loading state, then sets text, the rank
 * label and the highlight for the signed-in user, and finally requests the ranked user from
 * UserManager. The asynchronous callback compares the holder's position with the one it was
 * started for, so a row rebound to another entry meanwhile is left alone; only a matching callback
 * sets the name, avatar, offline border and the click that opens the user's profile.
 */
package de.caldetix.lokin.adapters;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.makeramen.RoundedImageView;

import de.caldetix.lokin.R;
import de.caldetix.lokin.activities.MainActivity;
import de.caldetix.lokin.fragments.ProfilePagerFragment;
import de.caldetix.lokin.helpers.FragmentHelper;
import de.caldetix.lokin.helpers.ImageLoadHelper;
import de.caldetix.lokin.managers.QuickbloxManager;
import de.caldetix.lokin.managers.UserManager;
import de.caldetix.lokin.models.RankinListElement;
import de.caldetix.lokin.models.Ranking;
import de.caldetix.lokin.models.User;

import java.util.ArrayList;

/**
 * Adapter for the Ranking List
 *
 */
public class RankingListAdapter extends BaseAdapter {
    private final MainActivity mActivity;
    private final ArrayList<RankinListElement> mValues;
    /**
     * Background resource applied to every row's item background on each bind.
     */
    private final int mBackgroundRes;

    /**
     * Instantiates a new Ranking list adapter.
     *
     * @param mActivity      the main activity
     * @param values         the list elements
     * @param BACKGROUND_RES background resource
     */
    public RankingListAdapter(MainActivity mActivity, ArrayList<RankinListElement> values, int BACKGROUND_RES) {
        this.mActivity = mActivity;
        this.mValues = values;
        this.mBackgroundRes = BACKGROUND_RES;
    }

    @Override
    public int getCount() {
        return mValues.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // Check if we already have a view for this element
        if (view == null) {
            view = LayoutInflater.from(this.mActivity).inflate(R.layout.item_rank_list, viewGroup, false);
            holder = new ViewHolder();
            holder.element = view;
            holder.text = (TextView) view.findViewById(R.id.rank_list_text);
            holder.name = (TextView) view.findViewById(R.id.rank_list_name);
            holder.rank = (TextView) view.findViewById(R.id.rank_list_rank);
            holder.avatar = (RoundedImageView) view.findViewById(R.id.rank_list_user_pic);
            // Keeps the border color defined by the layout, so each bind can restore it after a
            // previous offline user turned it grey.
            holder.borderColor = holder.avatar.getBorderColor();
            holder.loading = view.findViewById(R.id.rank_loading);
            holder.itemBg = view.findViewById(R.id.rank_item_bg);
            holder.myBg = (ImageView) view.findViewById(R.id.rank_my_bg);
            holder.divider = view.findViewById(R.id.rank_divider);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        holder.text.setText(mValues.get(i).getElementText());
        // Every field the callback may change is reset here, because a recycled row still holds
        // the previous entry's name, avatar, border and click listener until the new lookup
        // answers.
        holder.name.setText("");
        holder.avatar.setImageResource(R.drawable.avatar);
        holder.avatar.setBorderColor(holder.borderColor);
        holder.element.setOnClickListener(null);
        holder.position = i;
        holder.loading.setVisibility(View.VISIBLE);
        holder.itemBg.setBackgroundResource(mBackgroundRes);
        holder.myBg.setVisibility(View.INVISIBLE);
        // Only the last entry hides its divider; with 5 entries, only position 4 does.
        if (i == mValues.size() - 1) {
            holder.divider.setVisibility(View.GONE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }

        final Ranking.UserRank rank = mValues.get(i).getRanking();
        // Rank label: rank 3 shows "3.", rank -1 shows nothing, and a value of 0 shows " - "
        // whatever the rank, since that check runs last.
        String ph = rank.getRank() + ".";
        if (rank.getRank() == -1) ph = "";
        if (rank.getValue() == 0) ph = " - ";
        holder.rank.setText(ph);
        // The signed-in user's row gets the highlight background and white text; other rows set
        // dark blue explicitly, because a recycled row may still be white.
        if (rank.getUserId() == UserManager.getInstance().getCurrentUserId()) {
            holder.myBg.setVisibility(View.VISIBLE);
            holder.myBg.setImageResource(R.drawable.my_rank_bg);
            holder.name.setTextColor(Color.WHITE);
            holder.text.setTextColor(Color.WHITE);
        } else {
            //TODO fix deprecated !!!
            holder.name.setTextColor(this.mActivity.getResources().getColor(R.color.dark_blue));
            holder.text.setTextColor(this.mActivity.getResources().getColor(R.color.dark_blue));
        }
        final ViewHolder itemHolder = holder;
        final int position = i;
        UserManager.getInstance().getUser(rank.getUserId(), new QuickbloxManager.IUserReady() {
            @Override
            public void onUserReady(final User user) {
                // Drops the result when the holder has been rebound to another position since this
                // request began; holder.position is rewritten on every bind.
                if (itemHolder.position != position) return;
                itemHolder.loading.setVisibility(View.GONE);
                itemHolder.name.setText(user.getName());
                ImageLoadHelper.loadImage(user.getAvatarUrl(), itemHolder.avatar, R.drawable.avatar);
                // Grey border for users who are offline
                if (!UserManager.getInstance().isUserOnline(user.getId())) {
                    //TODO fix deprecated
                    itemHolder.avatar.setBorderColor(mActivity.getResources().getColor(R.color.grey));
                }
                // The click listener is attached only once the user is known, so rows still
                // loading or with no user found do not react to clicks.
                itemHolder.element.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FragmentHelper.getInstance().addFragment(mActivity,
                                ProfilePagerFragment.newInstance(user.getId()), user.getName());
                    }
                });
            }
            @Override
            public void onNoUserFound() {

            }
        });

        return view;
    }

    /**
     * Holder to save views for better performance
     */
    static class ViewHolder {
        View element;
        TextView text;
        TextView name;
        TextView rank;
        View itemBg;
        RoundedImageView avatar;
        View loading;
        ImageView myBg;
        View divider;
        /**
         * Position last bound to this holder, compared in the user callback to detect that the row
         * was recycled.
         */
        int position;
        int borderColor;
    }
}
