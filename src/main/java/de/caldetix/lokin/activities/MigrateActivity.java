/*
 * Shows two checkboxes, of which at most one may be checked, and a button that acts on the choice.
 * The first box opens the onboarding fragment for the login passed in the "LOGIN" extra. The
 * second box asks for confirmation, deletes the current user through QuickbloxManager, returns
 * result 601 and closes. onCheckedChanged keeps the boxes mutually exclusive. onClickAccept checks
 * that exactly one box is set before doing anything. Back presses only pop fragments and never
 * close the activity.
 */
package de.caldetix.lokin.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import de.caldetix.lokin.R;
import de.caldetix.lokin.fragments.UserOnBoardingScreen;
import de.caldetix.lokin.managers.QuickbloxManager;
import de.caldetix.lokin.managers.TrackingManager;

/****************************************
 * <p>
 * ************************************************************************************
 * MIGRIERUNGS AKTIVITÄT
 * ************************************************************************************
 * <p/>
 * Wird genutzt, um die User zu fragen, ob sie der Speicherung und Nutzung ihrer
 * Daten zustimmen oder ihr Konto löschen möchten
 */


public class MigrateActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener
{

    /**
     * First choice: when checked and a login is present, onClickAccept adds the onboarding
     * fragment.
     */
    private CheckBox       mCheck1;
    /**
     * Second choice: when checked and a login is present, onClickAccept leads to the
     * account-deletion confirmation.
     */
    private CheckBox       mCheck2;
    private AppCompatButton mButton;
    /**
     * Stays null when the intent has no "LOGIN" extra. In that case a valid single choice in
     * onClickAccept does nothing at all.
     */
    private String          mOldLogin;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_migrade );


        if( getIntent().hasExtra( "LOGIN" ) )
        {
            mOldLogin = getIntent().getStringExtra( "LOGIN" );
        }

        mCheck1 = (CheckBox) findViewById( R.id.check_1 );
        mCheck2 = (CheckBox) findViewById( R.id.check_2 );

        mButton = (AppCompatButton) findViewById( R.id.button );
        // The button is always active. Whether the current choice is valid is decided in
        // onClickAccept, which shows a hint dialog otherwise.
        mButton.setEnabled( true );
        mButton.setClickable( true );

        // The first matching state wins. An enabled button is tinted dark blue and any other state
        // gray, in the same order as the colors array below.
        int[][] states = new int[][]
                {
                        new int[]{ android.R.attr.state_enabled }, // enabled
                        new int[]{ -android.R.attr.state_enabled }, // disabled
                };

        int[] colors = new int[]{ getResources().getColor( R.color.dark_blue ), Color.GRAY };

        // setBackgroundTintList exists only from API 21, so older devices keep the default button
        // background.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
        {
            mButton.setBackgroundTintList( new ColorStateList( states, colors ) );
        }

        mCheck1.setOnCheckedChangeListener( this );
        mCheck2.setOnCheckedChangeListener( this );

        TrackingManager.sendSsoDialogShown( this );
    }

    /**
     * Handler for the button's click. It branches on which single box is checked and on whether a
     * login was passed in.
     */
    public void onClickAccept( View view )
    {
        // True only when exactly one box is checked. For example, only box 1 gives (true || false)
        // && !(true && false) = true, while none or both give false.
        boolean proceed =
                ( mCheck1.isChecked() || mCheck2.isChecked() ) &&
                        !( mCheck1.isChecked() && mCheck2.isChecked() );


        if( proceed )
        {
            if( mOldLogin != null )
            {
                if( mCheck1.isChecked() )
                {

                    // The onboarding fragment is put on the back stack, so onBackPressed can pop
                    // it and return to the checkboxes.
                    getSupportFragmentManager().
                            beginTransaction()
                            .add( R.id.login_fragment_container, UserOnBoardingScreen.newInstance( null, true,
                                                                                                   mOldLogin ) )
                            .addToBackStack( null )
                            .commit();

                    TrackingManager.sendSsoDialogAccept( this );
                }
                else
                {
                    // Deletion is destructive, so it must be confirmed. "Abbrechen" has no
                    // listener and only dismisses the dialog.
                    new AlertDialog.Builder( this )
                            .setMessage(
                                    "Bist Du sicher, dass Du der Nutzung und Speicherung Deiner Daten durch Musterfirma nicht zustimmst und Lokin nicht weiter nutzen möchtest?" )
                            .setPositiveButton( "Ja", new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick( DialogInterface dialog, int which )
                                {
                                    dialog.cancel();

                                    // The deletion result arrives in a callback, which may be off
                                    // the UI thread. When success is false nothing happens and the
                                    // activity stays open.
                                    QuickbloxManager.getInstance()
                                            .deleteCurrentUser( new QuickbloxManager.IUserDeleted()
                                            {
                                                @Override
                                                public void onUserDeleted( boolean success )
                                                {
                                                    if( success )
                                                    {
                                                        // setResult and finish touch the activity, so they
                                                        // are posted to the UI thread.
                                                        runOnUiThread( new Runnable()
                                                        {
                                                            @Override
                                                            public void run()
                                                            {
                                                                // The caller receives 601 as the result code for a
                                                                // deleted account before this activity closes.
                                                                setResult( 601 );
                                                                finish();
                                                                TrackingManager.sendSsoDialogCancel(
                                                                        MigrateActivity.this );
                                                            }
                                                        } );
                                                    }
                                                }
                                            } );
                                }
                            } )
                            .setNegativeButton( "Abbrechen", null )
                            .setIcon( android.R.drawable.ic_dialog_alert )
                            .show();
                }
            }
        }
        else
        {
            // Reached when neither box is checked. Both boxes are rarely checked together because
            // onCheckedChanged clears one of them.
            new AlertDialog.Builder( this )
                    .setMessage(
                            "Bitte stimme der Speicherung und Nutzung Deiner Daten durch Musterfirma zu oder lehne dieses ab." )

                    .setNegativeButton( "Ok", null )
                    .setIcon( android.R.drawable.ic_dialog_alert )
                    .show();
        }
    }

    /**
     * Pops the fragment back stack instead of closing the activity
     */
    @Override
    public void onBackPressed()
    {
        FragmentManager fm = getSupportFragmentManager();
        // With an empty back stack the pop does nothing, so the back key never closes this
        // activity; leaving it is only possible through the deletion path.
        fm.popBackStackImmediate();
    }


    @Override
    public void onCheckedChanged( final CompoundButton buttonView, boolean isChecked )
    {
        // Listener calls come in on the UI thread, so runOnUiThread runs the block immediately
        // rather than later.
        runOnUiThread( new Runnable()
        {
            @Override
            public void run()
            {
                // Unchecks the box that was not just clicked. The setChecked(false) call fires
                // this listener again, but by then only one box is checked, so the recursion stops
                // after one step.
                if( mCheck1.isChecked() && mCheck2.isChecked() )
                {
                    if( mCheck1 == buttonView )
                    {
                        mCheck2.setChecked( false );
                    }
                    else
                    {
                        mCheck1.setChecked( false );
                    }
                }
            }
        } );
    }
}
