package de.caldetix.lokin.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.caldetix.lokin.R;
import de.caldetix.lokin.activities.MainActivity;
import de.caldetix.lokin.helpers.FragmentHelper;
import de.caldetix.lokin.managers.QuickbloxManager;
import de.caldetix.lokin.managers.TimelineManager;
import de.caldetix.lokin.models.FragmentUI;

/**
 * Preloads a chat log an adds the timeline fragment eventually
 */

public class LoadChatFragment extends BaseFragment {
    private static final String CHAT_NAME = "CHAT_NAME";
    private static final String TRAIN_NAME = "TRAIN_NAME";
    private static final String POLYGON_REGION = "POLYGON_REGION";

    /**
     * Creates the fragment and sets the content parameters
     *
     * @param chatName Name of the chat room
     * @param trainName Name of the train
     * @param inPolyRegion Is in polygon region (red area) or not
     * @return A new instance of a loading chat fragment
     */
    public static LoadChatFragment newInstance( String chatName, String trainName, boolean inPolyRegion ){
        LoadChatFragment fragment = new LoadChatFragment();
        Bundle args = new Bundle();
        args.putString( CHAT_NAME, chatName );
        args.putString( TRAIN_NAME, trainName );
        args.putBoolean( POLYGON_REGION, inPolyRegion );
        fragment.setArguments( args );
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
     * Loads the chat and adds timeline fragment to activity
     * @param view A view object containing all needed views in it
     * @param savedInstanceState The actual state of the fragment, can be null
     */
    @Override
    public void onViewCreated( View view, Bundle savedInstanceState ){
        super.onViewCreated( view, savedInstanceState );

        final TimelineManager tlm = TimelineManager.getInstance();
        final String roomName = getArguments().getString( CHAT_NAME );
        final boolean inPolyRegion = getArguments().getBoolean( POLYGON_REGION );

        TextView text = (TextView) view.findViewById( R.id.fragment_load_chat_text );

        text.setText( getString( R.string.load_chat_screen ) );

        QuickbloxManager.getInstance().enterRoomByName( roomName, new QuickbloxManager.IRoomReady() {
            @Override
            public void onRoomReady( boolean successful ){
                if( successful ){
                    tlm.postOnlineTeasers();

                    FragmentUI timelineFragment = new FragmentUI( new TimelineFragment(), getArguments().getString( TRAIN_NAME ) );
                    FragmentHelper.getInstance().getMenuItemByIdentifier( FragmentHelper.mFragments.MEIN_ZUGCHAT ).setLinkedFragment( timelineFragment );
                    FragmentHelper.getInstance().getMenuItemByIdentifier( FragmentHelper.mFragments.MEIN_ZUGCHAT )
                                  .setMenuText( "Mein Zug-Chat" );
                    FragmentHelper.getInstance().addChangeChatItem( mActivity );
                    FragmentHelper.getInstance().baseFragment( mActivity, timelineFragment );

                    tlm.setRegionName( roomName, inPolyRegion );
                    tlm.simulateLoadClick();
                }else if( isFragmentUIActive() ){
                    MainActivity.getInstance().runOnUiThread( new Runnable() {
                        @Override
                        public void run(){
                            new AlertDialog.Builder( MainActivity.getInstance() ).setTitle( "Fehler" )
                                                                                 .setMessage( mActivity.getString( R.string.login_error_inet ) )
                                                                                 .setNeutralButton( "OK",
                                                                                     new DialogInterface.OnClickListener() {
                                                                                         @Override
                                                                                         public void onClick(
                                                                                                 DialogInterface dialog,
                                                                                                 int which ){
                                                                                             dialog.cancel();
                                                                                             mActivity.popFragment();
                                                                                         }
                                                                                     } )
                                                                                 .setIcon( android
                                                                                         .R
                                                                                         .drawable
                                                                                         .ic_dialog_alert )
                                                                                 .show();
                        }
                    } );
                }
            }
        } );
    }
}
