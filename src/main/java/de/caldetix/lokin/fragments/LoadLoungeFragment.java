/*
 * Shows a loading screen until the chat login is done, then enters the lounge room and puts the
 * lounge timeline in its place. After the view is created the lounge state is reset and a Handler
 * checks the chat login every 300 ms. Once logged in, the room manager is asked to join the lounge
 * by id. On success the current lounge and its teasers are set on the UI thread and a
 * LoungeFragment becomes the base fragment. On failure an error dialog pops this screen, and
 * onDestroyView cancels any pending check.
 */
package de.caldetix.lokin.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.caldetix.lokin.R;
import de.caldetix.lokin.activities.MainActivity;
import de.caldetix.lokin.helpers.FragmentHelper;
import de.caldetix.lokin.helpers.NavigationHelper;
import de.caldetix.lokin.managers.LoungeManager;
import de.caldetix.lokin.managers.QuickbloxManager;
import de.caldetix.lokin.models.FragmentUI;
import de.caldetix.lokin.models.lounge.Lounge;

/**
 * Handles opening lounge and displays a loadscreen
 */

public class LoadLoungeFragment extends BaseFragment {
    /**
     * Set only by newInstance as a plain field; it is not put into the arguments Bundle.
     */
    private Lounge mLounge;
    /**
     * Delay in milliseconds before the first login check and between later checks.
     */
    private static final int LOGIN_CHECK_INTERVAL = 300;
    /**
     * Kept as a field so onDestroyView can cancel the polling runnable.
     */
    private Handler mPositionHandler;

    /**
     * Creates a fragment for loading a lounge
     *
     * @param lounge Lounge to be opened
     * @return Instance of this class
     */
    public static LoadLoungeFragment newInstance( Lounge lounge ){
        LoadLoungeFragment fragment = new LoadLoungeFragment();
        // Assigned directly on the instance rather than through setArguments.
        fragment.mLounge = lounge;
        return fragment;
    }

    /**
     * Inflates the view
     * @param inflater The {@link LayoutInflater} object used to inflate any views
     * @param container The view this fragment is inserted to
     * @param savedInstanceState The actual state of the fragment, can be null
     * @return A view object containing all needed views in it
     */
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ){
        return inflater.inflate( R.layout.fragment_load_chat, container, false );
    }

    /**
     * Tries to open the lounge
     * @param view A view object containing all needed views in it
     * @param savedInstanceState The actual state of the fragment, can be null
     */
    @Override
    public void onViewCreated( final View view, Bundle savedInstanceState ){
        super.onViewCreated( view, savedInstanceState );

        TextView text = (TextView) view.findViewById( R.id.fragment_load_chat_text );

        text.setText( getString( R.string.load_lounge_screen ) );
        // Resets the lounge manager before a new lounge is entered, so state from an earlier
        // lounge is not carried over.
        LoungeManager.getInstance().reset();

        // The same Handler is stored in the field for cancelling and in a final local so the
        // anonymous runnable can repost itself.
        final Handler positionHandler = mPositionHandler = new Handler();
        positionHandler.postDelayed( new Runnable() {
            @Override
            public void run(){
                // The room is only entered after the chat login; until then the else branch
                // reposts this runnable every LOGIN_CHECK_INTERVAL ms.
                if( QuickbloxManager.getInstance().isChatLoggedIn() ){
                    QuickbloxManager.getInstance().enterLoungeRoom( mLounge.getId(),
                        new QuickbloxManager.IRoomReady() {
                            @Override
                            public void onRoomReady( boolean successful ){
                                // The switch happens only when joining succeeded and
                                // isFragmentUIActive is true; a success that arrives while that
                                // check is false does nothing.
                                if( successful && isFragmentUIActive() ){
                                    // Manager updates and the fragment change are run on the
                                    // activity's UI thread.
                                    mActivity.runOnUiThread( new Runnable() {
                                        @Override
                                        public void run(){
                                            LoungeManager.getInstance().setCurrentLounge( mLounge );
                                            LoungeManager.getInstance().postTeasers( mLounge.getInfo() );

                                            final FragmentUI loungeFragment = new FragmentUI( LoungeFragment
                                                    .newInstance( mLounge.getId() ), mLounge.getTitle() );
                                            // When MainActivity.backStacking is set, the action
                                            // bar icon turns into an arrow, the flag is cleared
                                            // and the navigation menu released before the lounge
                                            // fragment is shown.
                                            if( MainActivity.backStacking ){
                                                NavigationHelper.getInstance().toggleActionBarIcon( mActivity,
                                                    NavigationHelper.ActionDrawableState.ARROW, true );
                                                MainActivity.backStacking = false;
                                                MainActivity.getInstance().mNavigationDrawerFragment.releaseMenu();
                                            }
                                            // Puts the lounge fragment in place as the base
                                            // fragment, which takes over from this loading screen.
                                            FragmentHelper.getInstance().baseFragment( mActivity, loungeFragment );
                                        }
                                    } );
                                }else if( isFragmentUIActive() ){
                                    // Failure path, only taken while isFragmentUIActive is true:
                                    // an error dialog is built on the UI thread.
                                    MainActivity.getInstance().runOnUiThread( new Runnable() {
                                        @Override
                                        public void run(){
                                            new AlertDialog.Builder( MainActivity.getInstance() )
                                                    .setTitle( "Fehler" )
                                                    .setMessage( "Keine oder schlechte Internetverbindung." )
                                                    .setNeutralButton( "OK",
                                                            new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick( DialogInterface dialog, int which ){
                                                                    dialog.cancel();
                                                                    // After the dialog is cancelled, popFragment removes
                                                                    // this loading screen, returning the user to where
                                                                    // they came from.
                                                                    mActivity.popFragment();
                                                                }
                                                            } )
                                                    .setIcon( android.R.drawable.ic_dialog_alert ).show();
                                        }
                                    } );
                                }
                            }
                        } );
                }else{
                    // chat login not finished yet, check again later
                    positionHandler.postDelayed( this, LOGIN_CHECK_INTERVAL );
                }
            }
        }, LOGIN_CHECK_INTERVAL );
    }

    @Override
    public void onDestroyView(){
        // The handler is null if onViewCreated never ran.
        if( mPositionHandler != null ){
            // Passing null removes every pending callback and message on this handler, which ends
            // the login polling loop; without it the loop could go on and enter the room after the
            // view is gone.
            mPositionHandler.removeCallbacksAndMessages( null );
        }
        super.onDestroyView();
    }
}
