/*
 * Drives the station shopping screens end to end under Robolectric. The first test opens the
 * shopping menu, checks the station list, and taps down through a station's branches and a
 * branch's shops. It ends at a shop's details, checking its fields, opening-hours texts, payment
 * icons and the intents its phone, mail and web views start. The second test boards a train and
 * reaches the same station offers screen through a timeline row's info button. All lookups go
 * through the current fragment's view, so each read follows whatever screen the last tap and
 * settle left in front.
 */
package de.caldetix.lokin.shopping;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import de.caldetix.lokin.AppFixture;
import de.caldetix.lokin.R;
import de.caldetix.lokin.activities.MainActivity;
import de.caldetix.lokin.fragments.ShopDetailFragment;
import de.caldetix.lokin.fragments.ShopListFragment;
import de.caldetix.lokin.fragments.StationOffersFragment;
import de.caldetix.lokin.helpers.FragmentHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Station shopping, from the shopping list (einkaufsbahnhof_config.json) to a station's branches and
 * shops (einkaufsbahnhof/&lt;id&gt;.json on the config host) and a shop's details.
 */
@RunWith(RobolectricTestRunner.class)
public class ShoppingTest {

    /**
     * A fresh activity per test, launched in setUp; only the timeline test reads views from it
     * directly.
     */
    private MainActivity mMain;

    @Before
    public void setUp() {
        // Reset runs before launch, so the activity starts from the fixture's reset state rather
        // than what an earlier test left.
        AppFixture.reset();
        mMain = AppFixture.launch();
    }

    @Test
    public void fromTheStationsToAShopWithItsContactsHoursAndPayments() {
        AppFixture.openMenuItem(mMain, FragmentHelper.mFragments.SHOPPING);
        assertEquals(Arrays.asList("Berlin Hbf", "Düsseldorf Hbf", "Frankfurt(Main)Hbf", "Hamburg Hbf", "München Hbf"),
                rows(R.id.shopstations_container));

        // a station: its branches from the shopping server
        AppFixture.tap(AppFixture.findText(mMain, "Frankfurt(Main)Hbf"));
        // Settling after the tap lets the fragment change happen before currentFragment is
        // checked; without it the old screen would still be current.
        AppFixture.settle();
        assertTrue(AppFixture.currentFragment() instanceof StationOffersFragment);
        assertEquals("Bahnhof", AppFixture.title(mMain));
        assertEquals("Frankfurt(Main)Hbf", shown(R.id.station_offers_name));
        // The branches load from the shopping server after the screen shows, so the test polls
        // until the container has rows before comparing the exact list.
        AppFixture.waitFor("the branches", () -> !rows(R.id.station_offers_container).isEmpty());
        assertEquals(Arrays.asList("Apotheke", "Dienstleistungen", "Gastronomie", "Reisebedarf"),
                rows(R.id.station_offers_container));

        // a branch: its shops
        AppFixture.tap(AppFixture.findText(mMain, "Dienstleistungen"));
        AppFixture.settle();
        assertTrue(AppFixture.currentFragment() instanceof ShopListFragment);
        assertEquals("Frankfurt(Main)Hbf", AppFixture.title(mMain));
        assertEquals("Dienstleistungen", shown(R.id.shops_branche_name));
        // Compared in the order the container holds them, so the shop list is not expected sorted:
        // the key service comes before the bank.
        assertEquals(Arrays.asList("Schuh- und Schlüsseldienst", "Reisebank"), rows(R.id.shops_container));

        // a shop with every contact
        AppFixture.tap(AppFixture.findText(mMain, "Reisebank"));
        AppFixture.settle();
        assertTrue(AppFixture.currentFragment() instanceof ShopDetailFragment);
        assertEquals("Reisebank", AppFixture.title(mMain));
        assertEquals("Reisebank", shown(R.id.shop_name));
        assertEquals("Querbahnsteig", shown(R.id.shops_location));
        assertEquals("0800 000 3003", shown(R.id.shop_fax));
        assertEquals("www.reisebank.example", shown(R.id.shop_www));
        // texts walks the opening-hours view depth first, so each day row yields its days, opening
        // time, the dash separator and closing time: two rows give these eight strings.
        assertEquals(Arrays.asList("MO-SA", "07:30", " – ", "21:00", "SO", "09:00", " – ", "18:00"), texts(view(R.id.shop_time_opened)));
        // The six views are compared in the order given: the first two payment icons show, the
        // other three icons and the free-text payment line are gone for this shop.
        assertEquals(Arrays.asList(View.VISIBLE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE),
                visibilities(R.id.shop_pay_1, R.id.shop_pay_2, R.id.shop_pay_3, R.id.shop_pay_4, R.id.shop_pay_5,
                        R.id.shop_pay_other));

        // Each click starts one activity, and getNextStartedActivity hands them out one at a time,
        // so phone, mail and web must be clicked and read in this order.
        AppFixture.click(view(R.id.shop_phone));
        Intent dial = shadowOf(mMain).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial intent carries the shop's phone number, not the fax number shown above.
        assertEquals("tel:0800 000 3002", dial.getData().toString());
        AppFixture.click(view(R.id.shop_email));
        Intent chooser = shadowOf(mMain).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail intent is wrapped in a chooser; the SENDTO intent itself is the chooser's
        // EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:service@reisebank.example", mail.getData().toString());
        AppFixture.click(view(R.id.shop_www));
        Intent web = shadowOf(mMain).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://www.reisebank.example", web.getData().toString());

        // a shop without fax, mail and web, and with another payment kind
        AppFixture.back(mMain);
        // Back returns to the shop list of the same branch, so the other shop's row can be tapped
        // without waiting for a load.
        AppFixture.tap(AppFixture.findText(mMain, "Schuh- und Schlüsseldienst"));
        AppFixture.settle();
        assertEquals("0800 000 3001", shown(R.id.shop_phone));
        // Holders are listed in the order phone, fax, mail, web: only the phone holder stays
        // visible for a shop without fax, mail and web.
        assertEquals(Arrays.asList(View.VISIBLE, View.GONE, View.GONE, View.GONE), visibilities(
                R.id.shop_detail_phonenumber_holder, R.id.shop_detail_fax_holder, R.id.shop_detail_mail_holder,
                R.id.shop_detail_www_holder));
        // A payment kind without an icon is shown as text under the "Außerdem:" label, one dashed
        // line per kind.
        assertEquals("Außerdem:\n - Scheck", shown(R.id.shop_pay_other));
    }

    @Test
    public void aTimelineStationWithOffersOpensThemByItsInfoButton() {
        // Köln Hbf to Düsseldorf Hbf: only Düsseldorf Hbf has offers
        AppFixture.board(mMain);
        // The timeline is read through its adapter rather than through laid-out children, so every
        // item is checked, visible on screen or not.
        ListView timeline = (ListView) mMain.findViewById(R.id.timeline_list);
        View end = null;
        for (int i = 0; i < timeline.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a new row for each position instead of
            // reusing one.
            View row = timeline.getAdapter().getView(i, null, timeline);
            TextView station = (TextView) row.findViewById(R.id.timeline_station_title);
            // Rows without a station title, other item types, are skipped; every other station's
            // info button must be gone, as only the final station has offers.
            if (station != null && "Düsseldorf Hbf".contentEquals(station.getText())) {
                end = row;
            } else if (station != null) {
                assertEquals(View.GONE, row.findViewById(R.id.timeline_station_info).getVisibility());
            }
        }
        assertEquals(View.VISIBLE, end.findViewById(R.id.timeline_station_info).getVisibility());

        // The click goes to the info view of the row built above through the adapter, not to a
        // child the list laid out.
        AppFixture.click(end.findViewById(R.id.timeline_station_info));
        AppFixture.settle();
        assertTrue(AppFixture.currentFragment() instanceof StationOffersFragment);
        assertEquals("Düsseldorf Hbf", shown(R.id.station_offers_name));
        // As on the shopping path, the branches arrive after the screen opens, so the list is
        // polled before it is compared.
        AppFixture.waitFor("the branches", () -> !rows(R.id.station_offers_container).isEmpty());
        assertEquals(Arrays.asList("Gastronomie", "Reisebedarf"), rows(R.id.station_offers_container));
    }

    /**
     * Looks the id up in the current fragment's view on each call, so after a navigation it reads
     * the new screen.
     */
    private View view(int id) {
        return AppFixture.currentFragment().getView().findViewById(id);
    }

    private String shown(int id) {
        TextView view = (TextView) view(id);
        // Asserting visibility first makes a hidden view fail the test even if it still holds the
        // expected text.
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }

    /**
     * Returns visibilities in the order of the ids given, so callers compare them position by
     * position.
     */
    private List<Integer> visibilities(int... ids) {
        List<Integer> visibilities = new ArrayList<>();
        for (int id : ids) {
            visibilities.add(view(id).getVisibility());
        }
        return visibilities;
    }

    /** The texts of the rows in the container of the current screen (item_branches_text). */
    private List<String> rows(int container) {
        // Only direct children of the container are read, and a child without an
        // item_branches_text view is skipped and does not count as a row.
        List<String> rows = new ArrayList<>();
        ViewGroup group = (ViewGroup) view(container);
        for (int i = 0; i < group.getChildCount(); i++) {
            TextView text = (TextView) group.getChildAt(i).findViewById(R.id.item_branches_text);
            if (text != null) {
                rows.add(text.getText().toString());
            }
        }
        return rows;
    }

    /** The texts of the text views under the view, in order. */
    private static List<String> texts(View view) {
        // Unlike a visible-only walk, hidden text views are included too; the result keeps the
        // tree's depth-first order.
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
