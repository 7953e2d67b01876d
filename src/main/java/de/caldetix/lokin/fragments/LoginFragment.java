/*
 * Runs a web single sign-on login in a WebView and turns the callback redirect into user data.
 * getLink builds the login URL with a timestamp, a transaction number, a partner id, the callback
 * URL and a hash, and the WebViewClient checks each navigation with analyseURL, which accepts only
 * the callback address. triggerSuccess then reads token, ts and hsso from the query and, if the
 * hash matches, hands the token to the migration or normal user setup, pushes the optional target
 * fragment and pops this one. In migration mode MigrationManager reports back through onSuccess,
 * which ends the hosting activity.
 */
package de.caldetix.lokin.fragments;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import de.caldetix.lokin.R;
import de.caldetix.lokin.helpers.DbSsoHelper;
import de.caldetix.lokin.helpers.FragmentHelper;
import de.caldetix.lokin.managers.DbSsoManager;
import de.caldetix.lokin.managers.MigrationManager;
import de.caldetix.lokin.models.FragmentUI;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Creates web view for DB-SSO login
 */
public class LoginFragment extends BaseFragment implements MigrationManager.IMigrateCallback {
    public static final String TAG = LoginFragment.class.getSimpleName();
    private static final String MIGRATE = "MIGRATE";
    /**
     * Callback address sent as both cancelUrl and contUrl, and the reference that analyseURL
     * matches redirects against.
     */
    public static final String PARAM_URL = "https://callback.example/de";
    public static final String QUERY_PARAM_TOKEN = "token";
    public static final String QUERY_PARAM_TIME_STAMP = "ts";
    public static final String QUERY_PARAM_HSSO = "hsso";
    /**
     * Read from the arguments in onCreate; selects the migration path in onCreate and
     * triggerSuccess.
     */
    private boolean mMigrate = false;
    /**
     * Fragment pushed after a successful login; held only as a field, so it may be null.
     */
    private FragmentUI target;
    private String mOldLogin;

    /**
     * Creates a Login Fragment
     *
     * @param traget The default starting fragment
     * @return Instance of this class
     */
    public static LoginFragment newInstance( FragmentUI traget ){
        // Delegates with migration switched off and no old login.
        return newInstance( traget, false, null );
    }

    public static LoginFragment newInstance( FragmentUI traget, boolean migrate, String oldLogin ){
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        args.putBoolean( MIGRATE, migrate );
        // The old login is stored under a literal key that onCreate reads back with the same
        // literal.
        args.putString( "LOGIN", oldLogin );
        fragment.setArguments( args );
        fragment.target = traget;
        return fragment;
    }

    @Override
    public void onCreate( Bundle savedInstanceState ){
        // The arguments are read before any super call because the migrate flag decides which base
        // create method runs.
        Bundle args = getArguments();
        if( args != null ){
            mMigrate = args.getBoolean( MIGRATE, false );
            mOldLogin = args.getString( "LOGIN", null );
        }

        // In migration mode onMigrateCreate is called instead of onCreate.
        if( mMigrate ){
            super.onMigrateCreate( savedInstanceState );
        }else{
            super.onCreate( savedInstanceState );
        }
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

        return inflater.inflate( R.layout.fragment_login, container, false );
    }

    @SuppressLint( "SetJavaScriptEnabled" )
    @Override
    public void onViewCreated( View view, @Nullable Bundle savedInstanceState ){
        super.onViewCreated( view, savedInstanceState );

        WebView webView = (WebView) view.findViewById( R.id.login_webview );
        // JavaScript is switched on for the login page loaded into this WebView.
        webView.getSettings().setJavaScriptEnabled( true );
        ProgressBar progressBar = (ProgressBar) view.findViewById( R.id.login_progressbar );
        // The progress bar is hidden and the WebView shown at once; loading progress is not
        // tracked.
        progressBar.setVisibility( View.GONE );
        webView.setVisibility( View.VISIBLE );
        webView.setWebViewClient( new WebViewClient() {

            @RequiresApi( api = Build.VERSION_CODES.LOLLIPOP )
            @Override
            public boolean shouldOverrideUrlLoading( WebView view, WebResourceRequest request ){
                boolean override = false;
                // The request overload handles URLs only on API 24 and above, and the string
                // overload only below it, so each URL is examined by one overload; returning true
                // keeps the WebView from loading the callback page.
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ){
                    override = analyseURL( request.getUrl().toString() );
                    if( override ){
                        triggerSuccess(request.getUrl());
                    }
                }
                return override;
            }

            @SuppressWarnings( "deprecation" )
            @Override
            public boolean shouldOverrideUrlLoading( WebView view, String url ){
                boolean override = false;
                // Below API 24 this overload does the check; on newer systems it returns false
                // without looking at the URL.
                if( Build.VERSION.SDK_INT < Build.VERSION_CODES.N ){
                    override = analyseURL( url );
                    if( override ){
                        triggerSuccess(Uri.parse( url ));
                    }
                }
                return override;
            }
        } );
        webView.loadUrl( getLink() );
    }

    private void triggerSuccess( Uri url){
        // getQueryParameter returns null when a parameter is missing.
        String token = url.getQueryParameter( QUERY_PARAM_TOKEN );
        String ts = url.getQueryParameter( QUERY_PARAM_TIME_STAMP );
        String hsso = url.getQueryParameter( QUERY_PARAM_HSSO );

        // Both a token and a matching hash are required; otherwise nothing happens and the WebView
        // stays on the callback URL it was stopped at.
        if(token!=null && checkHsso(ts, hsso)){
            if( mMigrate ){
                // This fragment is passed as the callback, so onSuccess ends the activity once
                // migration is done.
                MigrationManager.prepareUserData( getActivity(), token, mOldLogin, LoginFragment.this );
            }else{
                DbSsoManager.getInstance().prepareUserData( token );
            }
            // The target is pushed first, then this login fragment is popped; without a target
            // only the pop happens.
            if( target != null ){
                FragmentHelper.getInstance().pushFragmentToStack( target );
            }
            // mActivity is null when the fragment is not attached, and then the pop is skipped.
            if( mActivity != null ){
                mActivity.popFragment();
            }
        }
    }

    private boolean checkHsso( String ts, String hsso ){
        // The expected hash is the MD5 of the returned timestamp followed by a fixed secret
        // constant; a null ts joins in as the text "null", and a null hsso makes equals return
        // false.
        String hssoResult = DbSsoHelper.md5( ts + "YOUR_SSO_SECRET" );
        return hssoResult.equals( hsso );
    }

    private boolean analyseURL(String url){
        // Only the host is logged because the full URL can carry the token.
        Uri uri = Uri.parse( url );
        // the url may carry the login token, so only the host is logged
        Log.d( TAG, "analyseURL: " + uri.getHost() );
        Uri callback = Uri.parse( PARAM_URL );
        String path = uri.getPath();
        String basePath = callback.getPath();
        // A match needs the same scheme and host (case ignored), the same port (-1 on both sides
        // when none is given) and a path equal to the callback path or below it; with base path
        // /p, both /p and /p/x match but /px does not.
        return callback.getScheme().equalsIgnoreCase( uri.getScheme() )
                && callback.getHost().equalsIgnoreCase( uri.getHost() )
                && uri.getPort() == callback.getPort()
                && path != null
                && ( path.equals( basePath ) || path.startsWith( basePath + "/" ) );
    }

    /**
     * Builds the login URL; the query values are appended as they are, without URL encoding.
     */
    public String getLink(){
        // timeStamp
        SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault() );
        // The timestamp is local device time in the default locale, with no time zone;
        // generateHsso hashes the same string so the two match.
        Date now = new Date();
        String timeStamp = sdf.format( now );
        String data = "?ts=" + timeStamp;

        // trn
        String trn = DbSsoHelper.generateTrn();
        // The generated value is sent under the parameter name tnr.
        data += "&tnr=" + trn;

        // version
        data += "&ver=1.0";

        // pnr
        data += "&pnr=YOUR_PARTNER_ID";

        // cancelUrl
        data += "&cancelUrl=" + PARAM_URL;

        // contUrl
        data += "&contUrl=" + PARAM_URL;

        // hsso
        String hsso = generateHsso( timeStamp );
        // The hash covers the timestamp and the callback URL used for both cancel and continue, so
        // changing either value without changing generateHsso gives a mismatched hash.
        data += "&hsso=" + hsso;

        // The assembled query is appended to the fixed login endpoint.
        return "https://fahrkarten.bahn.de/mobile/sso/login.post" + data;
    }

    private String generateHsso( String timeStamp ){
        // Hash input order is timestamp, callback URL twice (cancel, then continue) and the secret
        // constant, fed to DbSsoHelper.md5.
        return DbSsoHelper.md5( timeStamp + PARAM_URL + PARAM_URL + "YOUR_SSO_SECRET" );
    }

    @Override
    public void onSuccess(){
        // getActivity returns null once the fragment is detached; then the activity is left as it
        // is.
        final FragmentActivity ac = getActivity();
        if( ac != null ){
            ac.runOnUiThread( new Runnable() {
                @Override
                public void run(){
                    // Sets result code 501 and finishes the hosting activity on the UI thread.
                    ac.setResult( 501 );
                    ac.finish();
                }
            } );
        }
    }
}
