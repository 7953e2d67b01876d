/*
 * Shows FAQ entries as a list where each entry switches between a closed question and an open view
 * with its answer or a nested list of sub-questions. Open state lives in the FAQItem objects: a
 * tap calls toggleOpen on the item and then notifyDataSetChanged. getView then rebuilds each row
 * from scratch by reading that state, including every sub-item row. Sub-items open and close the
 * same way but are drawn inside their parent's row, so they appear only while the parent is open.
 */
package de.caldetix.lokin.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.caldetix.lokin.R;
import de.caldetix.lokin.models.faq.FAQItem;

import java.util.ArrayList;

public class FAQAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * The caller's list is used as is, so changes to it show on the next refresh.
     */
    private ArrayList<FAQItem> mItems;

    static class ViewHoler {
        TextView question;
        TextView questionOpen;
        TextView answer;
        LinearLayout subLayout;
    }

    public FAQAdapter(Context context, ArrayList<FAQItem> items) {
        mContext = context;
        mItems = items;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public FAQItem getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final FAQItem item = getItem(position);

        // convertView is not used and a new row is inflated on every call, so nothing from an
        // earlier binding needs clearing.
        final View result = LayoutInflater.from(mContext).inflate(
                R.layout.faq_item, parent, false);

        LinearLayout subList = (LinearLayout) result
                .findViewById(R.id.faq_sub_layout);

        // The arrow follows the open state: arrow_close while open, arrow_open while closed.
        toggleIndicator((ImageView) result.findViewById(R.id.faq_item_indicator), item.isOpen());

        if (item.isOpen()) {
            // An open item shows its question in the separate question_open view, followed by
            // either the sub-item list or the answer.
            setTextAndShow((TextView) result
                    .findViewById(R.id.faq_item_question_open),
                    item.getQuestion());

            if (item.hasSubItems()) {
                result.findViewById(R.id.faq_item_additional_divider)
                        .setVisibility(View.VISIBLE);

                final ArrayList<FAQItem> subItems = item.getSubItems();
                // One faq_sub_item row is inflated per sub-item and added to faq_sub_layout, which
                // is made visible after the loop.
                for (int i = 0; i < subItems.size(); i++) {

                    final FAQItem subItem = subItems.get(i);

                    final View subView = LayoutInflater.from(mContext).inflate(
                            R.layout.faq_sub_item, subList, false);

                    toggleIndicator(
                            (ImageView) subView.findViewById(R.id.faq_sub_item_indicator), 
                            subItem.isOpen()
                        );
                    
                    if (subItem.isOpen()) {
                        setTextAndShow(
                                (TextView) subView.findViewById(R.id.faq_sub_item_question_open),
                                subItem.getQuestion()
                            );
                        setTextAndShow(
                                (TextView) subView.findViewById(R.id.faq_sub_item_answer),
                                subItem.getAnswer()
                            );
                    } else {
                        setTextAndShow(
                                (TextView) subView.findViewById(R.id.faq_sub_item_question), 
                                subItem.getQuestion()
                            );
                    }

                    // Only the last sub-item loses its divider; with a single sub-item that one
                    // row has none.
                    if (i == (subItems.size() - 1)) {
                        subView.findViewById(R.id.faq_sub_item_divider)
                                .setVisibility(View.GONE);
                    }

                    subView.findViewById(R.id.faq_sub_item_layout)
                            .setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // Toggles the sub-item's own state; the parent stays open
                                    // because its state is unchanged when the list is rebuilt.
                                    toggleItem(subItem, position);
                                }
                            });

                    subList.addView(subView);
                }

                subList.setVisibility(View.VISIBLE);

            } else {
                setTextAndShow((TextView) result.findViewById(R.id.faq_item_answer),
                        item.getAnswer());
            }
        } else {
            setTextAndShow((TextView) result.findViewById(R.id.faq_item_question),
                    item.getQuestion());
        }

        // Hides the divider of the last top-level row; with 4 items only position 3 loses it.
        if (position == (getCount() - 1)) {
            result.findViewById(R.id.faq_item_divider)
                    .setVisibility(View.GONE);
        }
        
        result.findViewById(R.id.faq_item_layout).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {                
                toggleItem(item, position);
            }
        });

        return result;
    }

    /**
     * These text views are made visible only through this method, so a row shows just the views
     * that match its item's state.
     */
    private void setTextAndShow(TextView view, String text) {
        view.setText(text);
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Flips the stored open state and refreshes the list so getView redraws every row from the
     * models.
     */
    private void toggleItem(final FAQItem item, final int position) {
        item.toggleOpen();

        notifyDataSetChanged();
    }

    private void toggleIndicator(final ImageView imageViewToToggle,
            final boolean isOpen) {
        imageViewToToggle
                .setImageResource(isOpen ? R.drawable.arrow_close
                        : R.drawable.arrow_open);
    }
}
