/*
 * Runs the launch flow: it checks connectivity, refreshes cached backend data, enforces a minimum
 * app version, then shows either the tutorial or MainActivity. go() starts the config request and
 * builds finishTask. The request's AsyncTask downloads each changed data section and hands the
 * resulting config to checkForUpdate. Every outcome of that chain ends in either forceUpdate or a
 * 500 ms delayed finishTask. finishTask opens MainActivity through directStartMain when TUT_SHOWN
 * is set, and otherwise reveals the tutorial pager. directStartMain may request location
 * permission first, and onRequestPermissionsResult sets TUT_SHOWN and resumes without asking
 * again.
 */
package de.caldetix.lokin.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;

import com.google.gson.reflect.TypeToken;
import com.viewpagerindicator.CirclePageIndicator;

import de.caldetix.lokin.R;
import de.caldetix.lokin.adapters.BaseFragmentStatePagerAdapter;
import de.caldetix.lokin.fragments.TutorialFragment;
import de.caldetix.lokin.helpers.FileHelper;
import de.caldetix.lokin.helpers.LocationHelper;
import de.caldetix.lokin.helpers.LogHelper;
import de.caldetix.lokin.managers.ConfigManager;
import de.caldetix.lokin.managers.HaconManager;
import de.caldetix.lokin.managers.QuickbloxManager;
import de.caldetix.lokin.managers.UserManager;
import de.caldetix.lokin.models.config.ConfigItem;
import de.caldetix.lokin.webservices.ConfigWebservice;
import de.caldetix.lokin.webservices.WebserviceFactory;

import java.lang.reflect.Type;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * ************************************************************************************
 * SPLASH ACTIVITY
 * ************************************************************************************
 * <p/>
 * Hierüber wird das Tutorial gestartet, wenn dieses zum ersten Mal aufgerufen wurde.
 * Danach wird die Main-Activity aufgerufen
 */
public class SplashActivity extends FragmentActivity
{
    /**
     * Links the requestPermissions call in directStartMain to the matching case in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE         = 100;
    /**
     * Stored in the package-named SharedPreferences. It is written true after the permission
     * result and decides in finishTask whether the tutorial is skipped.
     */
    public static final  String TUT_SHOWN           = "TUT_SHOWN";
    /**
     * Read with a default of false. While it is false, the stations list is downloaded on every
     * successful config response, regardless of timestamps.
     */
    private static final String INITAL_UPDATE_STATIONS = "INITAL_UPDATE_STATIONS";
    private ViewPager         mPager;
    private View              mPagerBg;
    private CirclePageIndicator mIndicator;
    /**
     * Created in go() and posted through mHandler with a 500 ms delay on every path that does not
     * force an update.
     */
    private Runnable          finishTask;
    private Handler           mHandler;

    @Override
    protected void onCreate( final Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // When other activities already sit below this one in its task, the splash closes instead
        // of running the launch flow a second time.
        if( !isTaskRoot() )
        {
            LogHelper.e( "SplashActivity", "Splash Activity is not the root.  Finishing Splash Activity instead of " +
                    "" +
                    "launching." );
            finish();

            return;

        }
        else
        {
            setContentView( R.layout.activity_splash );
            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );

            mHandler = new Handler();

            UserManager.getInstance()
                    .init( this );

            // The double negation reduces to "permission granted", so LocationHelper learns the
            // current state before any request is made.
            LocationHelper.getInstance()
                    .setLocationPermission( !( ContextCompat.checkSelfPermission( this, Manifest.permission
                            .ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED ) );

            checkOnlineState();
        }
    }

    private void checkOnlineState()
    {
        // Offline, a dialog offers a retry that calls this method again, so each failed retry
        // shows a fresh dialog until the device is online or the user quits.
        if( isOnline() )
        {
            initAd();
        }
        else
        {
            new AlertDialog.Builder( this )
                    .setMessage( "Keine oder schlechte Internetverbindung." )
                    .setPositiveButton( "Erneut versuchen", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick( DialogInterface dialogInterface, int i )
                        {
                            dialogInterface.cancel();
                            checkOnlineState();
                        }
                    } )
                    .setNegativeButton( "Beenden", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick( DialogInterface dialogInterface, int i )
                        {
                            SplashActivity.this.finish();
                        }
                    } )
                    .show();
        }
    }

    /**
     * Only delegates to go(), so the online path starts the data refresh and the tutorial setup.
     */
    private void initAd()
    {
        go();
    }

    private void go()
    {
        // The same preferences file that onRequestPermissionsResult writes TUT_SHOWN into, so
        // finishTask sees that flag.
        final SharedPreferences prefs = getSharedPreferences( getPackageName(), Context.MODE_PRIVATE );

        mPager = (ViewPager) findViewById( R.id.activity_tutorial_pager );
        mPagerBg = findViewById( R.id.activity_tutorial_pager_bg );
        mIndicator = (CirclePageIndicator) findViewById( R.id.activity_tutorial_pager_indicator );
        mIndicator.setRadius( getResources().getDimension( R.dimen.page_indicator_radius ) );
        mIndicator.setFillColor( Color.parseColor( "#132932" ) );
        mIndicator.setPageColor( Color.parseColor( "#637575" ) );
        mIndicator.setStrokeColor( Color.TRANSPARENT );
        mIndicator.setStrokeWidth( getResources().getDimension( R.dimen.page_indicator_stroke_widtd ) );

        // Built before the request starts because every callback path may post it. Until it runs,
        // the pager and indicator stay hidden.
        finishTask = new Runnable()
        {
            @Override
            public void run()
            {
                if( prefs.getBoolean( TUT_SHOWN, false ) )
                {
                    directStartMain();
                }
                else
                {
                    mPager.setVisibility( View.VISIBLE );
                    mPagerBg.setVisibility( View.VISIBLE );
                    mIndicator.setVisibility( View.VISIBLE );
                }
            }
        };

        /*
         * Update der Daten
         */
        final SplashActivity         activity      = this;
        // One service instance serves both the asynchronous config call and the synchronous
        // section downloads inside the AsyncTask.
        final ConfigWebservice service = WebserviceFactory.createService( ConfigWebservice.class,
                                                                          "https://config.app.example/" );
        // The config call is asynchronous, but the section downloads use blocking execute(), so
        // they are moved into an AsyncTask off the UI thread.
        service.getConfig().enqueue( new Callback<ConfigItem>()
        {
            @Override
            public void onResponse( Call<ConfigItem> call, final Response<ConfigItem> response )
            {
                new AsyncTask<Void, Void, ConfigItem>()
                {
                    @Override
                    protected ConfigItem doInBackground( Void... params )
                    {
                        Type typeRef = new TypeToken<ConfigItem>()
                        {
                        }.getType();

                        // The config saved by the previous run. It is null on first launch, and
                        // then every section below is downloaded.
                        ConfigItem configItem = (ConfigItem) FileHelper.loadJsonFromCache( "config.json", activity,
                                                                                           typeRef );

                        try
                        {
                            // Each section is downloaded again only when its last-modified value
                            // in the new config differs from the cached one. For example, an
                            // unchanged FAQ timestamp skips the FAQ download.
                            if( configItem == null ||
                                    !response.body().getConfig().getFaqLastModified().equals( configItem.getConfig()
                                                                                                      .getFaqLastModified() ) )
                            {
                                FileHelper.saveJsonToCache( activity, service.getFAQ().execute().body(), "faq.json" );
                            }

                            if( configItem == null ||
                                    !response.body().getConfig().getImprintLastModified()
                                            .equals( configItem.getConfig().getImprintLastModified() ) )
                            {
                                FileHelper.saveJsonToCache( activity, service.getImprint().execute().body(),
                                                            "imprint.json" );
                            }


                            if( configItem == null ||
                                    !response.body().getConfig().getShoppingLastModified().equals( configItem
                                                                                                           .getConfig().getShoppingLastModified() ) )
                            {
                                FileHelper.saveJsonToCache( activity, service.getShopingStations().execute().body(),
                                                            "einkaufsbahnhof_config.json" );
                            }

                            // Stations ignore the timestamp while this preference is false, as the
                            // first operand of the condition below shows.
                            boolean updateStations = prefs.getBoolean( INITAL_UPDATE_STATIONS, false );

                            if( !updateStations || configItem == null || !response.body().getConfig()
                                    .getStationsLastModified()
                                    .equals( configItem.getConfig().getStationsLastModified() ) )
                            {
                                FileHelper.saveJsonToCache( activity, service.getStations().execute().body(),
                                                            "stations.json" );
                            }

                            if( configItem == null ||
                                    !response.body().getConfig().getTopicsLastModified().equals( configItem.getConfig()
                                                                                                         .getTopicsLastModified() ) )
                            {
                                FileHelper.saveJsonToCache( activity, service.getTopics().execute().body(),
                                                            "topics.json" );
                            }

                            if( configItem == null ||
                                    !response.body().getConfig().getPrivacyLastModified()
                                            .equals( configItem.getConfig().getPrivacyLastModified() ) )
                            {
                                FileHelper.saveJsonToCache( activity, service.getPrivacy().execute().body(),
                                                            "privacy.json" );
                            }

                            if( configItem == null ||
                                    !response.body().getConfig().getTacLastModified().equals( configItem.getConfig()
                                                                                                      .getTacLastModified() ) )
                            {
                                FileHelper.saveJsonToCache( activity, service.getTac().execute().body(), "tac.json" );
                            }

                            if(configItem == null || !response.body().getConfig().getRegionsLastModified().equals(configItem.getConfig().getRegionsLastModified()))
                            {
                                FileHelper.saveJsonToCache( activity, service.getRegions().execute().body(),
                                                            "regions.json" );
                            }

                            {
                                // Lounges have no timestamp check and are downloaded on every
                                // successful config response.
                                FileHelper.saveJsonToCache( activity, service.getLounges().execute().body(),
                                                            "lounges.json" );
                            }

                            // Saved only after all section downloads succeed. An exception above
                            // skips this, so the next launch compares against the old timestamps
                            // and fetches the missing sections again.
                            FileHelper.saveJsonToCache( activity, response.body(), "config.json" );
                            // Hands the fresh config to ConfigManager. It dereferences the
                            // response body, so a null body ends in the catch here at the latest.
                            ConfigManager.getInstance( response.body().getConfig() );


                        }
                        catch( Exception e )
                        {
                            // On any failure the previously cached config is used, which is null
                            // on first launch, so the update check runs against the old forced
                            // version.
                            return configItem;
                        }


                        // Only reached when every download and save succeeded, so the
                        // forced-version check uses the freshest data.
                        return response.body();
                    }

                    @Override
                    protected void onPostExecute( ConfigItem config )
                    {
                        // Without any config the version check is skipped and the normal flow
                        // continues after 500 ms.
                        if( config == null )
                        {
                            mHandler.postDelayed( finishTask, 500 );
                        }
                        else
                        {
                            checkForUpdate( config.getConfig().getForcedUpdateVersion() );
                        }
                    }
                }.execute();
            }

            @Override
            public void onFailure( Call<ConfigItem> call, Throwable t )
            {
                // A failed config request skips both the cache and the version check and continues
                // straight to finishTask.
                mHandler.postDelayed( finishTask, 500 );
            }
        } );

        // The adapter is attached at once, although the pager stays invisible until finishTask
        // decides to show the tutorial.
        ScreenSlidePagerAdapter mPagerAdapter = new ScreenSlidePagerAdapter(
                getSupportFragmentManager() );
        mPager.setAdapter( mPagerAdapter );
        mIndicator.setViewPager( mPager );
    }

    /**
     * Compares the backend's forced version with the app version "3.0.0" as major, minor and patch
     * numbers. Missing parts are padded with "0", and parts beyond the third are ignored. For
     * example, "3.1" becomes 3.1.0 and forces an update, while "2.9.9" and "3.0.0" do not. A null
     * or non-numeric version is caught, and in that case finishTask is posted as on the other
     * paths.
     */
    private void checkForUpdate( String backendVersion )
    {
        try
        {
            // split takes a regular expression, so the dot has to be escaped. Otherwise every
            // character would count as a separator.
            String[] backendString = backendVersion.split( "\\." );
            String[] appString     = "3.0.0".split( "\\." );

            if( backendString.length < 3 )
            {
                String[] newString = backendString;
                backendString = new String[3];

                for( int i = 0; i < 3; i++ )
                {
                    if( i < newString.length )
                    {
                        backendString[i] = newString[i];
                    }
                    else
                    {
                        backendString[i] = "0";
                    }
                }

            }


            if( appString.length < 3 )
            {
                String[] newString = appString;
                appString = new String[3];

                for( int i = 0; i < 3; i++ )
                {
                    if( i < newString.length )
                    {
                        appString[i] = newString[i];
                    }
                    else
                    {
                        appString[i] = "0";
                    }
                }

            }


            // Major, then minor, then patch are compared, each only when the higher parts are
            // equal. For example, backend "3.0.1" matches on 3 and 0 and wins on 1 > 0, so the
            // update is forced.
            if( Integer.parseInt( backendString[0] ) > Integer.parseInt( appString[0] ) )
            {
                // checkForUpdate is called from onPostExecute on the UI thread, so runOnUiThread
                // runs the dialog immediately.
                runOnUiThread( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        forceUpdate();
                    }
                } );

            }
            else if( Integer.parseInt( backendString[0] ) == Integer.parseInt( appString[0] ) &&
                    Integer.parseInt( backendString[1] ) > Integer.parseInt( appString[1] ) )
            {
                runOnUiThread( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        forceUpdate();
                    }
                } );

            }
            else if( Integer.parseInt( backendString[0] ) == Integer.parseInt( appString[0] ) &&
                    Integer.parseInt( backendString[1] ) == Integer.parseInt( appString[1] ) &&
                    Integer.parseInt( backendString[2] ) > Integer.parseInt( appString[2] ) )
            {
                runOnUiThread( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        forceUpdate();
                    }
                } );
            }
            else
            {
                // The backend version is not newer than the app version, so the normal start
                // continues.
                runOnUiThread( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mHandler.postDelayed( finishTask, 500 );
                    }
                } );
            }
        }
        catch( Exception e )
        {
            // Covers a null version and non-numeric parts such as "3.x", which make parseInt
            // throw. The start then proceeds as if no update were needed.
            mHandler.postDelayed( finishTask, 500 );
        }
    }

    private void forceUpdate()
    {
        // The dialog has only one button and closes the activity on cancel, so the app cannot be
        // entered without updating.
        new AlertDialog.Builder( this )
                .setMessage( "Es ist eine neue Version verfügbar. Bitte aktualisiere die App, um Lokin zu nutzen." )
                .setNeutralButton( "Aktualisieren", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface dialogInterface, int i )
                    {
                        // cancel() also fires the OnCancelListener below, which calls finish as
                        // well.
                        dialogInterface.cancel();


                        final String appPackageName = getPackageName();
                        try
                        {
                            // Tries the store app's market scheme first. When no activity handles
                            // it, the same page is opened in the browser.
                            startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse
                                    ( "market://details?id=" + appPackageName ) ) );
                        }
                        catch( ActivityNotFoundException anfe )
                        {
                            startActivity( new Intent( Intent.ACTION_VIEW,
                                                       Uri.parse( "https://play.google.com/store/apps/details?id=" +
                                                                          appPackageName ) ) );
                        }
                        finish();
                    }
                } )

                .setOnCancelListener( new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel( DialogInterface dialogInterface )
                    {
                        // Dismissing with back or an outside touch counts as a cancel and closes
                        // the splash, so the user has to use the update button.
                        finish();
                    }
                } )
                .show();
    }

    public boolean isOnline()
    {
        ConnectivityManager cm = (ConnectivityManager) getSystemService( Context.CONNECTIVITY_SERVICE );
        NetworkInfo         ni = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null without an active network. "Connecting" also counts as
        // online.
        return ( ni != null && ni.isConnectedOrConnecting() );
    }

    public void directStartMain()
    {
        // The default path checks location permission before opening MainActivity.
        directStartMain( true );
    }

    public void directStartMain( boolean checkPermission )
    {
        // Loads local stations and the Quickblox settings in the background. After that,
        // MainActivity is started and the splash finishes.
        final AsyncTask<Void, Void, Void> end = new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground( Void... params )
            {
                HaconManager.getInstance().loadLocalStations( SplashActivity.this );
                QuickbloxManager.getInstance().initQBSettings( SplashActivity.this );
                return null;
            }

            @Override
            protected void onPostExecute( Void aVoid )
            {
                Intent intent = new Intent( getApplicationContext(), MainActivity.class );
                startActivity( intent );
                finish();
            }
        };

        if( checkPermission && ContextCompat.checkSelfPermission( this, Manifest.permission
                .ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED )
        {
            // True when the user declined earlier without blocking future requests. The app then
            // continues without location instead of asking again.
            if( ActivityCompat.shouldShowRequestPermissionRationale( this,
                                                                     Manifest.permission.ACCESS_FINE_LOCATION ) )
            {
                end.execute();
            }
            else
            {
                // The answer arrives in onRequestPermissionsResult, which resumes the flow.
                // Nothing else happens until then.
                ActivityCompat.requestPermissions( this,
                                                   new String[]{ Manifest.permission.ACCESS_FINE_LOCATION },
                                                   REQUEST_CODE );
            }
        }
        else
        {
            end.execute();
        }

    }

    @Override
    public void onRequestPermissionsResult( int requestCode, @NonNull String[] permissions,
                                            @NonNull int[] grantResults )
    {
        switch( requestCode )
        {
            case REQUEST_CODE:

                // An empty result, as from a cancelled request, counts as a denial. Both branches
                // mark the tutorial as shown and resume with checkPermission false so the request
                // is not repeated. Only the location flag differs between them.
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    getSharedPreferences( getPackageName(), Context.MODE_PRIVATE ).edit().putBoolean( TUT_SHOWN,
                                                                                                      true ).apply();
                    directStartMain( false );
                    LocationHelper.getInstance().setLocationPermission( true );
                }
                else
                {
                    LocationHelper.getInstance().setLocationPermission( false );

                    getSharedPreferences( getPackageName(), Context.MODE_PRIVATE ).edit().putBoolean( TUT_SHOWN,
                                                                                                      true ).apply();
                    directStartMain( false );
                }

                break;
        }
    }

    /**
     * ************************************************************************************
     * Dieser Teil des Pagers zeigt jeweils einen eigenen Tutorialbildschirm an
     * ************************************************************************************
     */
    private class ScreenSlidePagerAdapter extends BaseFragmentStatePagerAdapter
    {
        /**
         * Caches one TutorialFragment per position, so getItem returns the same instance when the
         * pager asks for a page again.
         */
        private SparseArray<TutorialFragment> mFragments = new SparseArray<>();

        public ScreenSlidePagerAdapter( FragmentManager fm )
        {
            super( fm );
        }

        @Override
        public Fragment getItem( int position )
        {
            if( mFragments.get( position ) == null )
            {
                mFragments.append( position, TutorialFragment.newInstance( position ) );
            }

            return mFragments.get( position );

        }

        @Override
        public int getCount()
        {
            // Four tutorial pages, so positions 0 to 3 are passed to TutorialFragment.newInstance.
            return 4;
        }
    }
}
