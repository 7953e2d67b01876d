/*
 * Detail screen for one shop. newInstance serialises the shop to JSON with Gson and stores it in
 * the fragment arguments together with a station name and a branch name. onViewCreated parses the
 * shop back out and fills its name, location, contact rows, opening hours and payment types. A
 * contact field equal to "-" hides its whole row, so the shop data marks an absent value with "-"
 * rather than null. Tapping phone, email or web text opens the dialer, a mail chooser or a
 * browser.
 */
package de.caldetix.lokin.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import de.caldetix.lokin.R;
import de.caldetix.lokin.managers.TrackingManager;
import de.caldetix.lokin.models.shopping.ShopHours;
import de.caldetix.lokin.models.shopping.Shops;

public class ShopDetailFragment extends BaseFragment {


    /**
     * Argument keys; the shop travels as a JSON string because the bundle holds it in serialised
     * form.
     */
    private static final String CURRENT_SHOP = "CURRENT_SHOP";
    private static final String SATION_NAME = "SATION_NAME";
    private static final String BRANCH_NAME = "BRANCH_NAME";


    /**
     * Builds the fragment with its arguments set; onViewCreated reads CURRENT_SHOP back with the
     * same Gson round trip.
     */
    public static ShopDetailFragment newInstance(Shops s, String stationName, String brancheName) {
        ShopDetailFragment fragment = new ShopDetailFragment();

        Gson gson = new Gson();

        Bundle args = new Bundle();
        args.putString(CURRENT_SHOP, gson.toJson(s));
        args.putString(SATION_NAME, stationName);
        args.putString(BRANCH_NAME, brancheName);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_shop_detail, container, false);

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        TrackingManager.trackScreen(mActivity, "BAHNHOEFE_DETAILS_SHOPS_DETAILS");

        super.onViewCreated(view, savedInstanceState);
        final LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        // get the views where we need to change the content
        TextView name = (TextView) view.findViewById(R.id.shop_name);
        TextView location = (TextView) view.findViewById(R.id.shops_location);
        TextView phone = (TextView) view.findViewById(R.id.shop_phone);
        TextView fax = (TextView) view.findViewById(R.id.shop_fax);
        TextView email = (TextView) view.findViewById(R.id.shop_email);
        TextView www = (TextView) view.findViewById(R.id.shop_www);

        TextView payOthers = (TextView) view.findViewById(R.id.shop_pay_other);


        LinearLayout opened = (LinearLayout) view.findViewById(R.id.shop_time_opened);


        // get views welche angezeigt werden können
        final LinearLayout phonenumberContainer = (LinearLayout) view.findViewById(R.id.shop_detail_phonenumber_holder);
        LinearLayout faxContainer = (LinearLayout) view.findViewById(R.id.shop_detail_fax_holder);
        LinearLayout mailContainer = (LinearLayout) view.findViewById(R.id.shop_detail_mail_holder);
        LinearLayout wwwContainer = (LinearLayout) view.findViewById(R.id.shop_detail_www_holder);

        // Now we'll parse that Json to get a Shops object

        Gson gson = new Gson();
        // Requires the arguments set by newInstance.
        final Shops s = gson.fromJson(getArguments().getString(CURRENT_SHOP), Shops.class);


        // now set the contact data if available
        name.setText(s.getName());
        location.setText(s.getLocation());

        // Phone, fax, email and web must be non-null here; a value of "-" means missing and hides
        // the matching row.
        if (!s.getPhone().equals("-")) {
            phone.setText(s.getPhone());
        } else {
            phonenumberContainer.setVisibility(View.GONE);
        }

        if (!s.getFax().equals("-")) {
            fax.setText(s.getFax());
        } else {
            faxContainer.setVisibility(View.GONE);
        }

        if (!s.getEmail().equals("-")) {
            if (s.getEmail().toLowerCase().startsWith("http://")){
                email.setText(s.getEmail().substring(7));
            } else {
                email.setText(s.getEmail());
            }
        } else {
            mailContainer.setVisibility(View.GONE);
        }

        if (!s.getWeb().equals("-")) {
            // Same prefix trimming as the email row; the web click handler parses the untrimmed
            // value.
            if (s.getWeb().toLowerCase().startsWith("http://")){
                www.setText(s.getWeb().substring(7));
            } else {
                www.setText(s.getWeb());
            }
        } else {
            wwwContainer.setVisibility(View.GONE);
        }

        // tap action to call or write email
        phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                // Dials the stored string as it is; when it is "-" the row is hidden, so a tap
                // only happens with a real value.
                intent.setData(Uri.parse("tel:" + s.getPhone()));
                startActivity(intent);
            }
        });

        email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + s.getEmail()));
                // The chooser lets the user pick a mail app and shows the given title in that
                // dialog.
                startActivity(Intent.createChooser(i, "E-Mail schreiben"));
            }
        });


        www.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri uri = Uri.parse(s.getWeb());
                if (uri.getScheme() == null) {
                    uri = Uri.parse("http://" + s.getWeb());
                }
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(i);
            }
        });


        // now the shop hours



            for (final ShopHours h : s.getShopHours()) {
                // One row per ShopHours entry in list order, with the day range upper-cased; the
                // hours list must be non-null.
                View element = inflater.inflate(R.layout.item_shop_hours, opened, false);

                // now the shop data
                ((TextView) element.findViewById(R.id.shop_time_range)).setText(h.getDayRange().toUpperCase());
                ((TextView) element.findViewById(R.id.shop_time_open)).setText(h.getTimeFrom());
                ((TextView) element.findViewById(R.id.shop_time_close)).setText(h.getTimeTo());

                opened.addView(element);

            }


        // Now payment types



            for (String pType : s.getPaymentTypes()) {

            // Known payment names show their fixed icon; matching is exact and case-sensitive, so
            // "visa" would fall through to the default case.
            switch (pType) {
                case "Bar":
                    view.findViewById(R.id.shop_pay_1).setVisibility(View.VISIBLE);
                    break;
                case "VISA":
                    view.findViewById(R.id.shop_pay_3).setVisibility(View.VISIBLE);
                    break;
                case "EC-Karte":
                    view.findViewById(R.id.shop_pay_2).setVisibility(View.VISIBLE);
                    break;
                case "Master Card":
                    view.findViewById(R.id.shop_pay_4).setVisibility(View.VISIBLE);
                    break;
                case "Amex":
                    view.findViewById(R.id.shop_pay_5).setVisibility(View.VISIBLE);
                    break;
                default:
                    // Each unknown type is appended as a new " - name" line after the view's
                    // current text, so unknown types "X" and "Y" give the original text, then "\n
                    // - X", then "\n - Y".
                    payOthers.setVisibility(View.VISIBLE);
                    String paytext = payOthers.getText() + "\n - " + pType;
                    payOthers.setText(paytext);

                    break;
            }
        }



    }
}
