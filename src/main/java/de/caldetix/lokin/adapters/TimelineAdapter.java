/*
 * Turns timeline items into list rows for the journey screen, choosing a layout and filling it
 * according to each item's type (postings, online favorites, the train position, stations, start,
 * train change and reload). Every row reads the boarding and final stations from the
 * TimelineManager singleton, so rows render only once both are known. Postings that list favorites
 * or show user details load users asynchronously and fill their rows when the callbacks arrive.
 * Each row is wrapped in a vertical layout with an optional divider, which is dimmed when the
 * item's time lies outside the journey. The reload row reads a flag that setReloadInactive changes
 * before forcing a redraw.
 */
package de.caldetix.lokin.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.makeramen.RoundedImageView;

import de.caldetix.lokin.R;
import de.caldetix.lokin.activities.MainActivity;
import de.caldetix.lokin.fragments.NewsFragment;
import de.caldetix.lokin.fragments.ProfilePagerFragment;
import de.caldetix.lokin.fragments.StationOffersFragment;
import de.caldetix.lokin.fragments.UserFragment;
import de.caldetix.lokin.fragments.UserOnBoardingScreen;
import de.caldetix.lokin.helpers.DateHelper;
import de.caldetix.lokin.helpers.DialogHelper;
import de.caldetix.lokin.helpers.FragmentHelper;
import de.caldetix.lokin.helpers.GeoPolyHelper;
import de.caldetix.lokin.helpers.ImageLoadHelper;
import de.caldetix.lokin.helpers.NavigationHelper;
import de.caldetix.lokin.managers.HaconManager;
import de.caldetix.lokin.managers.QuickbloxManager;
import de.caldetix.lokin.managers.ShoppingManager;
import de.caldetix.lokin.managers.TimelineManager;
import de.caldetix.lokin.managers.UserManager;
import de.caldetix.lokin.model.json.hacon.StationFinder;
import de.caldetix.lokin.models.FragmentUI;
import de.caldetix.lokin.models.User;
import de.caldetix.lokin.models.lounge.Lounge;
import de.caldetix.lokin.models.timeline.TimelineFavoriteOnline;
import de.caldetix.lokin.models.timeline.TimelineItem;
import de.caldetix.lokin.models.timeline.TimelinePosting;
import de.caldetix.lokin.models.timeline.TimelinePostingFavorites;
import de.caldetix.lokin.models.timeline.TimelinePostingLounges;
import de.caldetix.lokin.models.timeline.TimelinePostingNews;
import de.caldetix.lokin.models.timeline.TimelinePostingUser;
import de.caldetix.lokin.models.timeline.TimelinePostingWelcome;
import de.caldetix.lokin.models.timeline.TimelineReload;
import de.caldetix.lokin.models.timeline.TimelineStation;
import de.caldetix.lokin.views.PieProgressBar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class TimelineAdapter extends TimelineBaseAdapter {
    /**
     * Caps how many rows a lounge or favorite posting shows inline; anything beyond it is reached
     * through the posting's button.
     */
    private static final int MAXIMUM_SHOWN_FAVORITES = 3;
    /**
     * Read by the RELOAD row on each bind: when true the button is dimmed and loses its click
     * listener. Only setReloadInactive changes it.
     */
    private boolean mReloadInactive;

    /**
     * Passes the activity and the shared item list to the base adapter, which supplies mActivity
     * and getItem used below.
     */
    public TimelineAdapter(MainActivity pActivity, CopyOnWriteArrayList<TimelineItem> pItems) {
        super(pActivity, pItems);
    }

    /**
     * Builds the row for one position. Apart from the early return, it inflates a new layout on
     * every call and never reuses pConvertView, so nothing from a previously shown item has to be
     * reset.
     */
    @Override
    public View getView(int pPosition, View pConvertView, ViewGroup parent) {
        View retView;
        View v = pConvertView;

        // One inflater serves every branch, including the lounge and favorite rows inflated inside
        // loops and callbacks.
        LayoutInflater inflater = LayoutInflater.from(mActivity);
        TimelineManager timeline = TimelineManager.getInstance();

        final TimelineItem item = getItem(pPosition);

        // Both stations are read once here and captured by the click listeners, the progress maths
        // and the translucency check at the end.
        final TimelineStation boardingStation = timeline.getBoardingStation();
        final TimelineStation finalStation = timeline.getFinalStation();

        // Without both stations there is no journey to measure against, and the wrapper code below
        // dereferences both. A placeholder is returned instead: the recycled view if there is one,
        // otherwise an empty View.
        if (boardingStation == null || finalStation == null) {
            if (v == null) {
                v = new View(mActivity);
            }
            return v;
        }

        // get layouts for specific item types (e.g. START, POSTING ...)
        switch (item.getType()) {
            // The posting layout is shared by every posting subtype. Common fields are filled
            // first, and the instanceof blocks below then add to or override them.
            case POSTING:
                v = inflater.inflate(R.layout.timeline_item_posting, parent, false);

                final TimelinePosting posting = (TimelinePosting) item;

                // get common view elements
                TextView textView = (TextView) v.findViewById(R.id.timeline_item_text);
                TextView timeView = (TextView) v.findViewById(R.id.timeline_item_time);
                View accentView = v.findViewById(R.id.timeline_item_accent);
                final TextView titleView = (TextView) v.findViewById(R.id.timeline_item_title);
                final RoundedImageView imageView = (RoundedImageView) v.findViewById(R.id.timeline_item_avatar);

                // set common content
                textView.setText(posting.getText());
                timeView.setText(DateHelper.formatTime(posting.getTime()));
                accentView.setBackgroundColor(posting.getAccentColor());

                // Sets the default avatar border to the accent color. News postings later override
                // it with white.
                imageView.setBorderColor(posting.getAccentColor());

                // User postings fill the title and avatar through createTimelineUserPosting; all
                // other postings take their title and avatar URL from the posting, with the app
                // logo as placeholder.
                if (item instanceof TimelinePostingUser) {
                    createTimelineUserPosting((TimelinePostingUser) posting, v, false);
                } else {
                    titleView.setText(posting.getTitle());
                    ImageLoadHelper.loadImage(posting.getAvatarUrl(), imageView, R.drawable.timeline_lokin_50);
                }

                // set special content based on type
                if (item instanceof TimelinePostingWelcome) {
                    // Removes the layout's line limit so the full welcome text is shown.
                    textView.setMaxLines(Integer.MAX_VALUE);

                    View buttonLayout = v.findViewById(R.id.timeline_item_layout_button);
                    buttonLayout.setVisibility(View.VISIBLE);

                    TextView buttonText = (TextView) v.findViewById(R.id.timeline_item_button_text);

                    ImageView buttonArrow = (ImageView) v.findViewById(R.id.timeline_item_button_arrow);
                    buttonArrow.setColorFilter(posting.getAccentColor());

                    // A region teaser, when one is found, replaces the posting text. In that case
                    // the button text and click listener are left as the layout defines them.
                    String message = GeoPolyHelper.getTeaserByRegionNmae(TimelineManager.getInstance().getRegionName(), mActivity);

                    if (message != null) {
                        textView.setText(message);
                    } else if (UserManager.getInstance().getUserState() == UserManager.UserState.UNREGISTERED) {
                        if (TimelineManager.getInstance().isInPolyRegion())
                            textView.setText(mActivity.getString(R.string.timeline_welcome_poly_region, TimelineManager.getInstance().getRegionName()));
                        else
                            textView.setText(mActivity.getString(R.string.timeline_welcome, TimelineManager.getInstance().getRegionName()));

                        buttonText.setText(mActivity.getString(R.string.timeline_welcome_teaser_button));
                        buttonText.setTextColor(posting.getAccentColor());

                        buttonLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                FragmentHelper.getInstance().addFragment(mActivity, UserOnBoardingScreen.newInstance(null), "Anmelden");
                            }
                        });
                    } else {
                        // message is dynamic text (with region name)
                        if (TimelineManager.getInstance().isInPolyRegion())
                            textView.setText(mActivity.getString(R.string.timeline_welcome_teaser_text_registered_poly_region, TimelineManager.getInstance().getRegionName()));
                        else
                            textView.setText(mActivity.getString(R.string.timeline_welcome_teaser_text_registered, TimelineManager.getInstance().getRegionName()));

                        buttonText.setText(mActivity.getString(R.string.timeline_welcome_teaser_button_registered));
                        buttonText.setTextColor(posting.getAccentColor());

                        buttonLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                TimelineManager.getInstance().openInput(QuickbloxManager.MessageType.PUBLIC, null);
                            }
                        });
                    }
                }

                // News postings open the news screen by tapping anywhere on the row, not just the
                // button. The button only acts as a visual "more" hint.
                if (item instanceof TimelinePostingNews) {
                    // set white border
                    imageView.setBorderColor(Color.WHITE);

                    View showMore = v.findViewById(R.id.timeline_item_layout_button);
                    showMore.setVisibility(View.VISIBLE);

                    TextView showMoreText = (TextView) v.findViewById(R.id.timeline_item_button_text);
                    showMoreText.setText(mActivity.getString(R.string.timeline_news_teaser_button));
                    showMoreText.setTextColor(posting.getAccentColor());

                    ImageView buttonArrow = (ImageView) v.findViewById(R.id.timeline_item_button_arrow);
                    buttonArrow.setColorFilter(posting.getAccentColor());

                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FragmentHelper.getInstance().addFragment(mActivity, new NewsFragment(), ((TimelinePostingNews) posting).getShortTitle());
                        }
                    });
                }

                // Lounge postings list lounges inside the container that the layout keeps hidden
                // by default.
                if (item instanceof TimelinePostingLounges) {

                    // get container layout
                    final LinearLayout container = (LinearLayout) v.findViewById(R.id.timeline_item_container);
                    container.setVisibility(View.VISIBLE);

                    // get lounges
                    ArrayList<Lounge> lounges = ((TimelinePostingLounges) item).getLounges();

                    // remove inactive lounges
                    for (Iterator<Lounge> iterator = lounges.iterator(); iterator.hasNext(); ) {
                        if (!iterator.next().isActive()) {
                            iterator.remove();
                        }
                    }

                    // add lounges as views
                    for (int i = 0; i < Math.min(lounges.size(), MAXIMUM_SHOWN_FAVORITES); i++) {
                        final Lounge lounge = lounges.get(i);

                        // get view for lounge
                        View loungeView = inflater.inflate(R.layout.item_timeline_lounge, container, false);

                        ((TextView) loungeView.findViewById(R.id.timeline_lounge_title)).setText(lounge.getTitle());
                        ((TextView) loungeView.findViewById(R.id.timeline_lounge_text)).setText(lounge.getDescription());

                        // DB lounges swap the normal avatar for the DB avatar. INVISIBLE keeps the
                        // normal avatar's space in the layout.
                        if (lounge.isDBLounge()) {
                            loungeView.findViewById(R.id.timeline_lounge_avatar).setVisibility(View.INVISIBLE);

                            // show db avatar
                            loungeView.findViewById(R.id.timeline_db_lounge_avatar).setVisibility(View.VISIBLE);
                        }

                        loungeView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                NavigationHelper.getInstance().openLounge(mActivity, lounge);
                            }
                        });

                        // add view to layout
                        synchronized (this) {
                            container.addView(loungeView);

                            // The +1 allows for the child the container already holds before any
                            // row is added. With two active lounges, the divider is hidden on the
                            // row that brings the count to 3, which is the last lounge row.
                            if (container.getChildCount() == Math.min(lounges.size(), MAXIMUM_SHOWN_FAVORITES) + 1) {
                                loungeView.findViewById(R.id.timeline_lounge_divider).setVisibility(View.GONE);
                            }
                        }
                    }

                    // if there are more than three lounges, show button to lounge overview
                    if (lounges.size() > 3) {
                        View buttonlayout = v.findViewById(R.id.timeline_item_layout_button);
                        buttonlayout.setVisibility(View.VISIBLE);

                        TextView buttonText = (TextView) v.findViewById(R.id.timeline_item_button_text);
                        buttonText.setText(mActivity.getString(R.string.timeline_item_lounges_button));
                        buttonText.setTextColor(posting.getAccentColor());

                        ImageView buttonArrow = (ImageView) v.findViewById(R.id.timeline_item_button_arrow);
                        buttonArrow.setColorFilter(posting.getAccentColor());

                        buttonlayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                FragmentHelper.getInstance().loadFragment(mActivity, FragmentHelper.mFragments.LOUNGE);
                            }
                        });
                    }
                }

                // Favorite postings show no body text. Their rows are added later, one per user
                // callback.
                if (item instanceof TimelinePostingFavorites) {
                    // set no text message
                    textView.setVisibility(View.GONE);

                    // get container layout
                    final LinearLayout container = (LinearLayout) v.findViewById(R.id.timeline_item_container);
                    container.setVisibility(View.VISIBLE);

                    // get users
                    final ArrayList<Integer> userIds = ((TimelinePostingFavorites) item).getUserIds();

                    // A lookup is started for every id, not only the first three, because some
                    // users are filtered out when their data arrives. The cap is applied when rows
                    // are added.
                    for (final int cUserId : userIds) {
                        UserManager.getInstance().getUser(cUserId, new QuickbloxManager.IUserReady() {
                            @Override
                            public void onUserReady(final User user) {
                                // check if user is still in this train
                                if (System.currentTimeMillis() / 1000 >= user.getTimeInTrain()
                                        || !user.getLastBoardedTrain().equals(TimelineManager.getInstance().getTrainName())) {
                                    return;
                                }

                                // get view for favorite
                                View favoriteView = inflater.inflate(R.layout.item_timeline_favorite, container, false);

                                ((TextView) favoriteView.findViewById(R.id.timeline_favorite_title)).setText(user.getName());
                                ((TextView) favoriteView.findViewById(R.id.timeline_favorite_text)).setText(user.getStatus());

                                RoundedImageView imageView = (RoundedImageView) favoriteView.findViewById(R.id.timeline_favorite_avatar);

                                // load image
                                ImageLoadHelper.loadImage(user.getAvatarUrl(), imageView, R.drawable.avatar);

                                // set on click listener for profile
                                imageView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        FragmentHelper.getInstance().addFragment(mActivity, ProfilePagerFragment.newInstance(user.getId()), "");
                                    }
                                });

                                ImageView chatButton = (ImageView) favoriteView.findViewById(R.id.timeline_favorite_button);

                                chatButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        FragmentUI fragmentUI = new FragmentUI(ProfilePagerFragment.newInstance(user.getId()), "");
                                        ((ProfilePagerFragment) fragmentUI.getFragment()).setToChat(true);
                                        FragmentHelper.getInstance().addFragment(mActivity, fragmentUI);
                                    }
                                });

                                // add view to layout
                                synchronized (this) {
                                    // Rows are added only while fewer than
                                    // MAXIMUM_SHOWN_FAVORITES sit under the container's spacer,
                                    // whatever order the callbacks arrive in.
                                    if (container.getChildCount() <= MAXIMUM_SHOWN_FAVORITES) {
                                        container.addView(favoriteView);

                                        // Hides the divider on the row that brings the count to
                                        // the expected total. For example, with five ids,
                                        // min(5,3)+1 = 4, so the third favorite row gets no
                                        // divider.
                                        if (container.getChildCount() == Math.min(userIds.size(), MAXIMUM_SHOWN_FAVORITES) + 1) {
                                            favoriteView.findViewById(R.id.timeline_favorite_divider).setVisibility(View.GONE);
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onNoUserFound() {
                                // noop
                            }
                        });
                    }

                    // The button counts every id past the cap, whether or not its row was skipped.
                    // With four ids it shows the singular text; with six it shows the plural text
                    // with 3.
                    if (userIds.size() > MAXIMUM_SHOWN_FAVORITES) {
                        View showMore = v.findViewById(R.id.timeline_item_layout_button);
                        showMore.setVisibility(View.VISIBLE);

                        TextView showMoreText = (TextView) v.findViewById(R.id.timeline_item_button_text);

                        if (userIds.size() - MAXIMUM_SHOWN_FAVORITES == 1) {
                            showMoreText.setText(mActivity.getString(R.string.timeline_favorites_teaser_button));
                        } else {
                            showMoreText.setText(mActivity.getString(R.string.timeline_favorites_teaser_button_plural, userIds.size() - MAXIMUM_SHOWN_FAVORITES));
                        }

                        showMoreText.setTextColor(posting.getAccentColor());

                        ImageView buttonArrow = (ImageView) v.findViewById(R.id.timeline_item_button_arrow);
                        buttonArrow.setColorFilter(posting.getAccentColor());

                        showMore.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Opens the user list with the favorites filter set before the
                                // fragment is added.
                                FragmentUI fragmentUI = new FragmentUI(new UserFragment(), mActivity.getString(R.string.fragment_users_title));
                                ((UserFragment) fragmentUI.getFragment()).setShowFavorites();
                                FragmentHelper.getInstance().addFragment(mActivity, fragmentUI);
                            }
                        });
                    }
                }
                break;
            // Shows that a favorite is online. The name and avatar arrive asynchronously; until
            // then the layout's defaults are shown, and they stay if no user is found.
            case FAVORITE_ONLINE:
                v = inflater.inflate(R.layout.timeline_item_favorite_online, parent, false);

                final int userId = ((TimelineFavoriteOnline) item).getUserId();
                final RoundedImageView favoritrAvatarView = (RoundedImageView) v.findViewById(R.id.timeline_item_favorite_online_avatar);
                final TextView favoriteText = (TextView) v.findViewById(R.id.timeline_item_favorite_online_text);

                UserManager.getInstance().getUser(userId, new QuickbloxManager.IUserReady() {
                    @Override
                    public void onUserReady(User user) {
                        // The string resource is parsed as HTML, so markup around the name is
                        // rendered.
                        favoriteText.setText(Html.fromHtml(mActivity.getString(R.string.timeline_item_favorite_online, user.getName())));

                        ImageLoadHelper.loadImage(user.getAvatarUrl(), favoritrAvatarView, R.drawable.avatar);
                    }

                    @Override
                    public void onNoUserFound() {
                        // noop
                    }
                });

                View buttonLayout = v.findViewById(R.id.timeline_item_favorite_online_button);

                // Uses the captured userId rather than the loaded user, so the button works even
                // before or without a successful lookup.
                buttonLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentUI fragmentUI = new FragmentUI(ProfilePagerFragment.newInstance(userId), "");
                        ((ProfilePagerFragment) fragmentUI.getFragment()).setToChat(true);
                        FragmentHelper.getInstance().addFragment(mActivity, fragmentUI);
                    }
                });
                break;
            // The position row shows the remaining time to the final station while the item's time
            // is before the final arrival, and a plain dot once it is not.
            case POSITION:
                v = inflater.inflate(R.layout.timeline_item_position, parent, false);

                // get delay/balance
                if (item.getTime().before(finalStation.getArrivalTime(true))) {
                    TextView balanceTextview = (TextView) v.findViewById(R.id.timeline_position_balance);
                    // The balance text gets the time left until the final arrival, formatted by
                    // DateHelper.formatMinutes, and the final station's name, both inserted into
                    // an HTML string resource.
                    balanceTextview.setText(Html.fromHtml(String.format(mActivity.getString(R.string.timeline_balance), DateHelper.formatMinutes(DateHelper.getTimeDifference(finalStation.getArrivalTime(true))), finalStation.getName())));

                    // show new progress
                    PieProgressBar progress = ((PieProgressBar) v.findViewById(R.id.timeline_position_balance_indicator));
                    // The pie's full range is the boarding departure to final arrival span, and
                    // its value is the part already travelled. For example, with a span of 60 and
                    // 15 left, the value is 45, three quarters filled, in whatever unit
                    // getTimeDifference returns.
                    int maxValue = DateHelper.getTimeDifference(boardingStation.getDepartureTime(false), finalStation.getArrivalTime(true));
                    progress.setMaxValue(maxValue);
                    progress.setValue(maxValue - DateHelper.getTimeDifference(finalStation.getArrivalTime(true)));
                } else {
                    // hide balance layout
                    v.findViewById(R.id.timeline_layout_position_balance).setVisibility(View.GONE);

                    // show dot
                    v.findViewById(R.id.timeline_position_dot).setVisibility(View.VISIBLE);

                    // remove accent
                    ((ImageView) v.findViewById(R.id.timeline_position_arrow_left)).setColorFilter(Color.TRANSPARENT);
                    ((ImageView) v.findViewById(R.id.timeline_position_arrow_right)).setColorFilter(Color.TRANSPARENT);
                }
                break;
            case STATION:
                final TimelineStation station = (TimelineStation) item;

                // check if there are special offers
                boolean hasInfo = ShoppingManager.getInstance().hasInfo(station.getId());

                // boarding, final, start and end station use the circle layout
                boolean isCircle = false;
                // Items are compared by identity, so only the exact station objects held by the
                // TimelineManager get the circle layout.
                if (item == boardingStation || item == finalStation ||  item == timeline.getStartStation() || item == timeline.getEndStation()) {
                    v = inflater.inflate(R.layout.timeline_item_station_circle, parent, false);
                    isCircle = true;
                    {
                        // get window width
                        DisplayMetrics metrics = new DisplayMetrics();
                        ((WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);

                        // get inner layout and set new width/height
                        final FrameLayout timeBar = (FrameLayout) v.findViewById(R.id.timeline_station_layout_inner);
                        final FrameLayout.LayoutParams mParams = (FrameLayout.LayoutParams) timeBar.getLayoutParams();

                        // Makes the circle's inner layout a square half the screen width. For
                        // example, a 1080-pixel-wide display gives 540 by 540 pixels.
                        mParams.width = metrics.widthPixels / 2;
                        mParams.height = metrics.widthPixels / 2;
                        timeBar.setLayoutParams(mParams);
                    }
                } else {
                    v = inflater.inflate(R.layout.timeline_item_station, parent, false);
                }

                // Stations with offers hide the plain marker, because the info button takes its
                // place later.
                if (hasInfo) {
                    v.findViewById(R.id.timeline_station_marker).setVisibility(View.GONE);
                }

                // set name
                ((TextView) v.findViewById(R.id.timeline_station_title)).setText(station.getName());

                // set time
                String stationTime;
                // Shows the arrival time unless there is none or this is the boarding station.
                // Those cases show departure, since a boarding station is shown by when the train
                // leaves.
                if (station.getArrivalTime(false) != null && station != boardingStation) {
                    stationTime = DateHelper.formatTime(station.getArrivalTime(false));
                } else {
                    stationTime = DateHelper.formatTime(station.getDepartureTime(false));
                }

                // show departure
                View departureLayout = v.findViewById(R.id.timeline_station_departure_layout);

                // check if layout should be visible
                if (station.isChecked()) {
                    int departureString;

                    if (station == boardingStation) {
                        departureString = R.string.timeline_departure_start;
                    } else {
                        departureString = R.string.timeline_departure;
                    }

                    v.findViewById(R.id.timeline_item_station_marker).setVisibility(View.VISIBLE);

                    departureLayout.setVisibility(View.VISIBLE);

                    // hide time on right side if it's not a circle
                    if (!isCircle) {
                        v.findViewById(R.id.timeline_station_time_layout).setVisibility(View.GONE);
                    }

                    ((TextView) v.findViewById(R.id.timeline_station_departure)).setText(String.format(mActivity.getString(departureString), DateHelper.formatMinutes(DateHelper.getTimeDifference(station.getDepartureTime(true)))));
                }

                // show arrival at final station
                if (station == finalStation && Calendar.getInstance().getTime().after(finalStation.getArrivalTime(true))) {
                    v.findViewById(R.id.timeline_station_arrived_layout).setVisibility(View.VISIBLE);

                    // hide departure layout
                    if (station.isChecked()) {
                        departureLayout.setVisibility(View.GONE);
                    }
                }

                // show time
                ((TextView) v.findViewById(R.id.timeline_station_time)).setText(stationTime);

                // show delay
                if (station.getArrivalDelay() > 0) {
                    ((TextView) v.findViewById(R.id.timeline_station_delay)).setText(station.getDelayString(station.getArrivalDelay()));
                }

                // show departure delay at start station
                if (item == timeline.getStartStation() && station.getDepartureDelay() > 0) {
                    ((TextView) v.findViewById(R.id.timeline_station_delay)).setText(station.getDelayString(station.getDepartureDelay()));
                }

                // show track if it has been set
                if (station.getTrack() != null) {
                    ((TextView) v.findViewById(R.id.timeline_station_track)).setText(station.getTrackString());
                }

                // show label
                TextView doorTextView = ((TextView) v.findViewById(R.id.timeline_station_label));

                // show destination station label
                if (station == timeline.getEndStation()) {
                    doorTextView.setText(mActivity.getString(R.string.timeline_station_endstation));
                    doorTextView.setVisibility(View.VISIBLE);
                }

                // show origin station label
                if (station == timeline.getStartStation()) {
                    doorTextView.setText(mActivity.getString(R.string.timeline_station_startstation));
                    doorTextView.setVisibility(View.VISIBLE);
                }

                // The info button opens the station offers screen for this station's id.
                if (hasInfo) {
                    View stationInfo = v.findViewById(R.id.timeline_station_info);
                    stationInfo.setVisibility(View.VISIBLE);
                    stationInfo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FragmentHelper.getInstance().addFragment(mActivity, new FragmentUI(StationOffersFragment.newInstance(station.getId()), "Bahnhof"));
                        }
                    });
                }
                break;
            case START:
                v = inflater.inflate(R.layout.timeline_item_start, parent, false);
                break;
            // The change-train button offers the final station to the dialog only if the station
            // finder knows its id.
            case CHANGE_TRAIN:
                v = inflater.inflate(R.layout.timeline_item_change_train, parent, false);

                final View button = v.findViewById(R.id.timeline_item_change);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        StationFinder mFinder = HaconManager.getInstance().getStations(MainActivity.getInstance());

                        // The station id is a string parsed as an int for the lookup. A
                        // non-numeric id makes parseInt throw NumberFormatException when clicked.
                        // If the finder lacks the id, the dialog gets null.
                        DialogHelper.changeTrainDialog(mActivity, (mFinder.containsId(Integer.parseInt(finalStation.getId())) ? finalStation : null));
                    }
                });
                break;
            // The reload row's look follows the item's state: idle, spinning, or replaced by a "no
            // messages" note.
            case RELOAD:
                v = inflater.inflate(R.layout.timeline_item_reload, parent, false);
                final TimelineReload reload = (TimelineReload) item;

                final View reloadLayout = v.findViewById(R.id.timeline_item_reload_layout);
                final ImageView reloadImage = (ImageView) v.findViewById(R.id.timeline_item_reload_image);
                final ProgressBar reloadProgress = (ProgressBar) v.findViewById(R.id.timeline_item_reload_progress);
                final View noMessagesText = v.findViewById(R.id.timeline_item_reload_no_messages);

                switch (reload.getState()) {
                    case READY:
                        // check if reload should be inactive
                        if (mReloadInactive) {
                            reloadLayout.setOnClickListener(null);
                            reloadLayout.setAlpha(0.5f);
                        } else {
                            reloadLayout.setAlpha(1f);

                            reloadLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // check if reload is active
                                    if (QuickbloxManager.getInstance().isOffline()) {
                                        return;
                                    }

                                    TimelineManager.getInstance().reloadCurrentSection();
                                }
                            });
                        }
                        break;
                    case RELOADING:
                        reloadImage.setVisibility(View.GONE);
                        reloadProgress.setVisibility(View.VISIBLE);
                        break;
                    // EMPTY hides the whole reload control and shows the "no messages" text.
                    // Reaching default afterwards only breaks.
                    case EMPTY:
                        reloadLayout.setVisibility(View.GONE);
                        noMessagesText.setVisibility(View.VISIBLE);
                    default:
                        break;
                }
                break;
        }

        // Every row is wrapped in a new vertical layout so a divider can sit above the item view.
        LinearLayout layout = new LinearLayout(mActivity);
        retView = layout;

        // add divider between timeline elements
        View divider = inflater.inflate(R.layout.timeline_divider, layout, false);

        layout.setOrientation(LinearLayout.VERTICAL);

        // don't add divider for first timeline element
        if (pPosition > 0) {
            layout.addView(divider);
        }

        layout.addView(v);

        // make items with time that is outside of journey translucent
        if (DateHelper.isOutsideTimeRange(item.getTime(), boardingStation.getTime(), finalStation.getArrivalTime(true))) {
            if (item.getType() == TimelineItem.Type.STATION) {
                layout.setAlpha(0.5f);
            } else {
                divider.setAlpha(0.5f);
            }
        }

        return retView;
    }

    /**
     * Stores the flag, then posts notifyDataSetChanged to the UI thread so the RELOAD row is
     * rebuilt with the new state. The post makes this safe to call from a background thread, and
     * the flag is set before the redraw runs.
     */
    public void setReloadInactive(boolean pReloadInactive) {
        mReloadInactive = pReloadInactive;
        // update timeline (to hide/show reload button)
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TimelineAdapter.this.notifyDataSetChanged();
            }
        });
    }
}
