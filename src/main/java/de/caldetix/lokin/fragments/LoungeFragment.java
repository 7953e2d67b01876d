/*
 * Shows a lounge's message timeline in a ListView fed by the lounge manager's adapter. Header rows
 * hold a start marker and a reload row with divider and ad banner; footer rows hold another banner
 * and an end marker. The first view built after newInstance loads history for the lounge id, while
 * later views only arm the reload row. Tapping it loads another page, and a page of fewer than 10
 * messages removes the reload header. While resumed, the fragment is the lounge manager's scroll
 * listener and the chat manager's connection listener, which dims or restores the reload row;
 * onPause clears both.
 */
package de.caldetix.lokin.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import de.caldetix.lokin.R;
import de.caldetix.lokin.helpers.DialogHelper;
import de.caldetix.lokin.helpers.NavigationHelper;
import de.caldetix.lokin.managers.LoungeManager;
import de.caldetix.lokin.managers.QuickbloxManager;
import de.caldetix.lokin.managers.TimelineBaseManager;
import de.caldetix.lokin.managers.TrackingManager;
import de.caldetix.lokin.models.lounge.Lounge;

/**
 * FragmentUI that handles the "LOUNGES"
 */
public class LoungeFragment extends BaseFragment implements TimelineBaseManager.IScrollTo {
    private static final String LOUNGE_ID = "LOUNGE_ID";
    private View mReloadView;
    private ProgressBar mReloadProgress;
    private ImageView mReloadImage;
    private LinearLayout mReloadLayout;
    private ListView mListView;
    private View.OnClickListener mReloadListener;
    private boolean mScrollToBottom;
    /**
     * Static, so shared by all instances: newInstance sets it true and the first onCreateView that
     * sees true starts the initial history load and clears it; later onCreateView calls skip that
     * load until newInstance runs again.
     */
    private static boolean mIsFresh = true;

    /**
     * Creates a lounge fragment
     *
     * @param loungeId Id of the lounge
     * @return Instance of this class
     */
    public static LoungeFragment newInstance( String loungeId ){
        LoungeFragment fragment = new LoungeFragment();
        mIsFresh = true;
        Bundle args = new Bundle();
        args.putString( LOUNGE_ID, loungeId );
        fragment.setArguments( args );
        return fragment;
    }

    @Override
    public void onCreate( Bundle savedInstanceState ){
        super.onCreate( savedInstanceState );
        // The navigation helper is given click handlers for the user activity view and the lounge
        // title, the latter with this fragment as scroll target.
        NavigationHelper.getInstance().setUserActivityOnClickListener( mActivity );
        NavigationHelper.getInstance().setLoungeTitleClicker( mActivity, this );
    }

    /**
     * Inflates the view
     *
     * @param inflater           The {@link LayoutInflater} object used to inflate any views
     * @param container          The view this fragment is inserted to
     * @param savedInstanceState The actual state of the fragment, can be null
     * @return A view object containing all needed views in it
     */
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ){
        View view = inflater.inflate( R.layout.fragment_lounge, container, false );
        // just track if user opens this fragment
        TrackingManager.trackScreen( mActivity, "LOUNGE_THEMENCHAT" );
        mListView = (ListView) view.findViewById( R.id.timeline_list );
        // Inflated with the list as parent for layout params only; it is attached later through
        // mReloadLayout.
        mReloadView = inflater.inflate( R.layout.timeline_item_reload, mListView, false );
        mReloadImage = (ImageView) mReloadView.findViewById( R.id.timeline_item_reload_image );
        mReloadProgress = (ProgressBar) mReloadView.findViewById( R.id.timeline_item_reload_progress );

        // start header
        LinearLayout startLayout = new LinearLayout( mActivity );
        startLayout.setOrientation( LinearLayout.VERTICAL );
        startLayout.addView( inflater.inflate( R.layout.timeline_item_lounge_start, startLayout, false ) );
        startLayout.addView( inflater.inflate( R.layout.timeline_divider, startLayout, false ) );
        // Added first, so it stays the top header row.
        mListView.addHeaderView( startLayout );

        mReloadLayout = new LinearLayout( mActivity );
        mReloadLayout.setOrientation( LinearLayout.VERTICAL );
        mReloadLayout.addView( mReloadView );
        mReloadLayout.addView( inflater.inflate( R.layout.timeline_divider, mReloadLayout, false ) );

        // The banner sits inside mReloadLayout, so removing the reload header also removes this
        // banner.
        View bannerVive = inflater.inflate( R.layout.timeline_item_advertisement, mReloadLayout, false );
        mReloadLayout.addView( bannerVive );

        // Header views are all added before setAdapter is called further down.
        mListView.addHeaderView( mReloadLayout );

        mReloadListener = new View.OnClickListener() {
            @Override
            public void onClick( final View v ){
                // The listener detaches itself first so further taps do nothing while a page is
                // loading; the spinner replaces the reload icon.
                v.setOnClickListener( null );
                mReloadImage.setVisibility( View.GONE );
                mReloadProgress.setVisibility( View.VISIBLE );
                // History listner
                QuickbloxManager.getInstance().loadLoungeHistory(
                        new QuickbloxManager.IHistoryListLoaded() {
                            @Override
                            public void onHistoryListLoaded( int count ){
                                // Fewer than 10 messages is taken as the last page: with 7 the
                                // whole reload header goes, with 10 the icon returns and the row
                                // listens for taps again.
                                if( count < 10 ){
                                    mListView.removeHeaderView( mReloadLayout );
                                }else{
                                    mReloadImage.setVisibility( View.VISIBLE );
                                    mReloadProgress.setVisibility( View.GONE );
                                    // Re-arms the tapped view itself, which is mReloadView when
                                    // the listener was set by this fragment.
                                    v.setOnClickListener( mReloadListener );
                                }
                            }
                        },
                        QuickbloxManager.getInstance().getCurrentLoungeDialogId(),
                        false,
                        false );
                // The page counter is raised right after the request is started, not when it
                // completes.
                LoungeManager.getInstance().incHistoryPage();
            }
        };

        // The spinner is shown first; the history callback or the not-fresh branch switches back
        // to the icon.
        mReloadImage.setVisibility( ImageView.GONE );
        mReloadProgress.setVisibility( ProgressBar.VISIBLE );
        String loungeId;

        try{
            // Falls back to the current lounge dialog id when the key is missing; the catch covers
            // getArguments returning null.
            loungeId = getArguments().getString( LOUNGE_ID, QuickbloxManager.getInstance().getCurrentLoungeDialogId() );
        }catch( NullPointerException e ){
            loungeId = QuickbloxManager.getInstance().getCurrentLoungeDialogId();
        }
        // Initial load, passing true for both flags, whereas tapped reloads pass false for both
        // and use the current lounge dialog id.
        if( mIsFresh ){
            // History listner
            QuickbloxManager.getInstance().loadLoungeHistory(
                    new QuickbloxManager.IHistoryListLoaded() {
                        @Override
                        public void onHistoryListLoaded( int count ){
                            // Same rule as a tapped reload: under 10 messages removes the reload
                            // header, otherwise the row becomes tappable.
                            if( count < 10 ){
                                mListView.removeHeaderView( mReloadLayout );
                            }else{
                                mReloadImage.setVisibility( ImageView.VISIBLE );
                                mReloadProgress.setVisibility( ProgressBar.GONE );
                                mReloadView.setOnClickListener( mReloadListener );
                            }
                        }
                    },
                    loungeId,
                    true,
                    true );
            mIsFresh = false;
        }else{
            // No initial load: the reload row becomes tappable right away.
            mReloadImage.setVisibility( ImageView.VISIBLE );
            mReloadProgress.setVisibility( ProgressBar.GONE );
            mReloadView.setOnClickListener( mReloadListener );
        }

        // footer


        View bannerView = inflater.inflate( R.layout.timeline_item_advertisement, startLayout, false );
        LinearLayout bannerFooterLayout = new LinearLayout( mActivity );
        bannerFooterLayout.setOrientation( LinearLayout.VERTICAL );
        bannerFooterLayout.addView( inflater.inflate( R.layout.timeline_divider, bannerFooterLayout, false ) );
        bannerFooterLayout.addView( bannerView );

        // The banner footer is added before the end marker, so the end marker is the last row.
        mListView.addFooterView( bannerFooterLayout );


        LinearLayout endLayout = new LinearLayout( mActivity );
        endLayout.setOrientation( LinearLayout.VERTICAL );
        endLayout.addView( inflater.inflate( R.layout.timeline_divider, endLayout, false ) );
        endLayout.addView( inflater.inflate( R.layout.timeline_item_lounge_start, endLayout, false ) );
        mListView.addFooterView( endLayout );
        // The adapter is set after all header and footer views are added.
        mListView.setAdapter( LoungeManager.getInstance().getAdapter() );
        mListView.setOnScrollListener( new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged( AbsListView view, int scrollState ){
                if( scrollState == SCROLL_STATE_IDLE ){
                    // check if we reached the end of list
                    if( mListView.getLastVisiblePosition() ==
                            mListView.getAdapter().getCount() - 1 ){
                        NavigationHelper.getInstance().hideLoungePostsIndicator( mActivity );
                    }
                }
            }

            @Override
            public void onScroll( AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount ){
            }
        } );
        return view;
    }

    @Override
    public void onViewCreated( View view, @Nullable Bundle savedInstanceState ){
        super.onViewCreated( view, savedInstanceState );
        View buttonAdd = view.findViewById( R.id.timeline_add );
        buttonAdd.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ){
                // just open input
                LoungeManager.getInstance().openInput( QuickbloxManager.MessageType.PUBLIC, null );
            }
        } );
        Lounge lounge = LoungeManager.getInstance().getCurrentLounge();
        if( lounge != null ){
            lounge.getTitle();
        }
        if( mScrollToBottom ){
            scrollToBottom();
            mScrollToBottom = false;
        }
    }

    public void scrollToBottom(){
        // getCount includes headers and footers; with 2 headers, 5 messages and 2 footers it is 9,
        // giving position 6, and onScrollTo then selects row 8.
        onScrollTo( mListView.getCount() - mListView.getFooterViewsCount() - 1 );
    }

    public void setScrollToBottom( boolean scrollToBottom ){
        // Read in onViewCreated, which scrolls once and clears the flag.
        mScrollToBottom = scrollToBottom;
    }

    @Override
    public void onScrollTo( final int position ){
        // post delayed, cause listview isnt filled yet
        mListView.postDelayed( new Runnable() {
            @Override
            public void run(){
                // The header count is added to the position, and the 200 ms delay lets the list
                // fill before selecting.
                mListView.setSelectionFromTop( position + mListView.getHeaderViewsCount(), 0 );
            }
        }, 200 );
    }

    @Override
    public void onResume(){
        super.onResume();
        // this listener will be called, if a new message from user has sent
        // and the list should scroll to bottom
        LoungeManager.getInstance().setScrollListener( this );
        NavigationHelper.getInstance().closeKeyboard( mActivity, null );
        // Online restores full opacity and makes the reload row tappable again; offline dims it to
        // 0.6 and removes its listener.
        QuickbloxManager.getInstance().setConnectionListener( new QuickbloxManager.IConnectionListener() {
            @Override
            public void isOnline(){
                mActivity.runOnUiThread( new Runnable() {
                    @Override
                    public void run(){
                        try{
                            // Exceptions from these view updates are caught and printed so the
                            // callback does not end with an exception.
                            mReloadLayout.setAlpha( 1.0f );
                            mReloadImage.setVisibility( ImageView.VISIBLE );
                            mReloadProgress.setVisibility( ProgressBar.GONE );
                            mReloadView.setOnClickListener( mReloadListener );
                        }catch( Exception e ){
                            e.printStackTrace();
                        }
                    }
                } );
            }

            @Override
            public void isOffline(){
                mActivity.runOnUiThread( new Runnable() {
                    @Override
                    public void run(){
                        // A visible spinner means a history load was in progress, so the user is
                        // told it was aborted.
                        if( mReloadProgress.getVisibility() == ProgressBar.VISIBLE ){
                            DialogHelper.errorDialog( "Der Ladevorgang wurde abgebrochen!" );
                        }
                        try{
                            mReloadLayout.setAlpha( 0.6f );
                            mReloadImage.setVisibility( ImageView.VISIBLE );
                            mReloadProgress.setVisibility( ProgressBar.GONE );
                            mReloadView.setOnClickListener( null );
                        }catch( Exception e ){
                            e.printStackTrace();
                        }
                    }
                } );
            }
        } );
    }

    @Override
    public void onPause(){
        super.onPause();
        // Both listeners are cleared so a paused fragment no longer gets scroll or connection
        // callbacks.
        LoungeManager.getInstance().setScrollListener( null );
        QuickbloxManager.getInstance().setConnectionListener( null );
    }
}
