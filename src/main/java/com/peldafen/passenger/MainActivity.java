/*
 * Hosts the passenger app's main screen: a navigation drawer whose items post NavigationEvents
 * onto the EventBus, a fragment container, and a Google API client used for places and location
 * settings checks. onCreate builds the client, the drawer and the connection error dialog. It
 * starts push-token registration when Play Services is available, then opens either the ride from
 * a launching notification or the main fragment. onResume and onPause pair up EventBus
 * registration, the registration broadcast receiver and a repeating location settings check
 * scheduled on BackgroundExecutor. Push notifications arrive as sticky events, are shown as
 * dialogs that refresh the ride screens, and update the active-ride count badge in the drawer. A
 * 401 from the current-user lookup clears local order state and logs the user out.
 */
package com.peldafen.passenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.places.Places;
import com.galdano.android.loopback.callbacks.ListCallback;
import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.galdano.android.loopback.callbacks.VoidCallback;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.base.BaseActivity;
import com.peldafen.passenger.data.NavigationType;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.APIError;
import com.peldafen.passenger.data.models.Ride;
import com.peldafen.passenger.data.models.User;
import com.peldafen.passenger.events.CloseAppEvent;
import com.peldafen.passenger.events.DrawerEvent;
import com.peldafen.passenger.events.NavigationEvent;
import com.peldafen.passenger.events.NoNetworkEvent;
import com.peldafen.passenger.events.PaymentSetupCallbackEvent;
import com.peldafen.passenger.events.PushNotificationEvent;
import com.peldafen.passenger.fragments.ActiveRideFragment;
import com.peldafen.passenger.fragments.AddPaymentDataFragment;
import com.peldafen.passenger.fragments.MainFragment;
import com.peldafen.passenger.fragments.OrdersOverviewFragment;
import com.peldafen.passenger.managers.NavigationManager;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Implements OnConnectionFailedListener so the auto-managed Google API client built in
 * getGoogleApiClient can report failed connections to onConnectionFailed.
 */
public class MainActivity extends BaseActivity implements GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "MainActivity" ;
    private DrawerLayout mDrawer;
    private NavigationView mNavView;
    /**
     * Created lazily by getGoogleApiClient, which onCreate calls before anything else here uses
     * the client.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Request code handed to the Play Services error dialog shown by checkPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Only logs whether the sentTokenToServer preference is set when a registrationComplete local
     * broadcast arrives; it is registered in onResume and unregistered in onPause.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    /**
     * Built once in onCreate and reused; onResume shows it when the user lookup fails with
     * UnknownHostException, and the isShowing check there keeps it from being shown twice.
     */
    private android.support.v7.app.AlertDialog mConnectionDialog;
    /**
     * Action view of the reservations drawer item, used as a badge; updateActiveCount sets its
     * text and visibility.
     */
    private TextView mActiveRideCount;
    /**
     * Stays null until checkLocationService first runs, so onResume reads it to tell whether a
     * location check has run yet.
     */
    private LocationRequest mLocationRequest;
    private LocationSettingsRequest.Builder mLocationSettingBuilder;
    /**
     * Request code for the location settings resolution dialog; onActivityResult matches it to
     * react when the user cancels.
     */
    private static final int REQUEST_CHECK_SETTINGS = 1337;
    /**
     * One Runnable instance is used both to schedule and to cancel the location check, so each
     * cancel call receives the same object that was scheduled.
     */
    private Runnable locationChecker;

    /**
     * Builds the client on first call with auto-management bound to this activity, client id 0 and
     * this activity as failure listener, adding the Places geo data and location services APIs.
     * Every call then starts a connection unless the client is already connected or connecting, so
     * callers may call it repeatedly and still get the single shared instance.
     */
    @Override
    public GoogleApiClient getGoogleApiClient( ) {

        if( mGoogleApiClient == null ) {
            mGoogleApiClient = new GoogleApiClient.Builder( this )
                    .enableAutoManage( this, 0, this )
                    .addApi( Places.GEO_DATA_API )
                    .addApi( LocationServices.API )

                    .build();

        }
        if(!mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting())
            mGoogleApiClient.connect();

        return mGoogleApiClient;
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {

        super.onCreate( savedInstanceState );
        // Requests translations with a newly created backend client before the layout is inflated
        // and the drawer titles are looked up.
        Utils.getTranslation( this, Backend.getDefault().createClient( ) );

        setContentView( R.layout.activity_main );
        // The client must exist before the location check scheduled at the end of onCreate runs,
        // because checkLocationService passes mGoogleApiClient to the settings API.
        getGoogleApiClient();
        if( mGoogleApiClient != null ) {
            mGoogleApiClient.connect( );
        }
        mDrawer = (DrawerLayout) findViewById( R.id.rootview );
        mNavView = (NavigationView) findViewById( R.id.drawer_nav_view );

        final MainActivity activity = this;
        // Enter and exit animation resources attached to every NavigationEvent posted from the
        // drawer.
        final ArrayList< Integer > list = new ArrayList< Integer >( );
        list.add( R.anim.fragment_enter );
        list.add( R.anim.fragment_exit );
        mNavView.inflateMenu( R.menu.menu_drawer );
        // Its message is looked up by the string key error_unknown_host; the OK button only closes
        // the dialog.
        mConnectionDialog = new android.support.v7.app.AlertDialog.Builder( this )
                .setNeutralButton( android.R.string.ok, null )
                .setMessage( getString( "error_unknown_host" ) )
                .setOnDismissListener( null )
                .create();
        Log.d( TAG,
                "---------------------------------------------------------------\n" +
                        "getCacheDir() ->\n" + getCacheDir( ) );
        try {
            // getPackageInfo can throw NameNotFoundException, and all the other titles share this
            // try block, so if it throws none of the titles below are set.
            mNavView.getMenu( ).findItem( R.id.nav_drawer_version ).setTitle( "V" + getPackageManager( ).getPackageInfo( getPackageName( ), 0 ).versionName );
            mNavView.getMenu( ).findItem( R.id.nav_drawer_order ).setTitle( getString( "drawer_order" ) );
            mNavView.getMenu( ).findItem( R.id.nav_drawer_reservations ).setTitle( getString( "drawer_reservations" ) );
            mNavView.getMenu( ).findItem( R.id.nav_drawer_profile ).setTitle( getString( "drawer_profile" ) );
            mNavView.getMenu( ).findItem( R.id.nav_drawer_payment ).setTitle( getString( "drawer_payment" ) );
            mNavView.getMenu( ).findItem( R.id.nav_drawer_about ).setTitle( getString( "drawer_about" ) );
            mNavView.getMenu( ).findItem( R.id.nav_drawer_logout ).setTitle( getString( "drawer_logout" ) );

        } catch( PackageManager.NameNotFoundException e ) {
            e.printStackTrace( );
        }
        // Assigned before updateActiveCount is called at the end of onCreate, since that method's
        // callback writes to this view.
        mActiveRideCount = (TextView) mNavView.getMenu()
                .findItem( R.id.nav_drawer_reservations )
                .getActionView();
        // Each item except logout posts a MENU NavigationEvent for its fragment into the container
        // with the shared animations. Every selection then closes the drawer and returns true so
        // the item counts as handled and is shown as selected.
        mNavView.setNavigationItemSelectedListener(item -> {

            switch ( item.getItemId( ) ) {
                case R.id.nav_drawer_about:
                    EventBus.getDefault( ).post(
                            new NavigationEvent(
                                    NavigationType.MENU,
                                    R.string.nav_about_fragment,
                                    R.id.container,
                                    list,
                                    false
                            ) );
                    break;
                // Logout clears preferences and the order manager's current order and ride ids
                // before calling the server. Both callbacks hide the loader and open the login
                // activity, so the session is left even when the server logout fails.
                case R.id.nav_drawer_logout:
                    Application.clearPrefs();
                    Backend.getDefault().getOrderManager().setCurrentOrderId( null );
                    Backend.getDefault().getOrderManager().setCurrentOrder( null );
                    Backend.getDefault().getOrderManager().setCurrentRideId( null );
                    Backend.getDefault().getOrderManager().setCurrentRide( null );
                    activity.getLoaderView( ).show( "loader", null );

                    Backend.getDefault().getUserManager().logout( new VoidCallback( ) {
                        @Override
                        public void onSuccess( ) {
                            activity.getLoaderView( ).hide( "loader" );
                            EventBus.getDefault( ).post(
                                    new NavigationEvent(
                                            NavigationType.ACTIVITY,
                                            R.string.nav_login_activity,
                                            activity.getApplicationContext( )
                                    )
                            );
                        }

                        @Override
                        public void onError( Throwable t ) {
                            activity.getLoaderView().hide( "loader" );
                            EventBus.getDefault( ).post(
                                    new NavigationEvent(
                                            NavigationType.ACTIVITY,
                                            R.string.nav_login_activity,
                                            activity.getApplicationContext( )
                                    )
                            );
                        }
                    } );

                    break;
                case R.id.nav_drawer_order:
                    EventBus.getDefault( ).post(
                            new NavigationEvent(
                                    NavigationType.MENU,
                                    R.string.nav_main_fragment,
                                    R.id.container,
                                    list,
                                    false
                            ) );
                    break;
                case R.id.nav_drawer_payment:
                    EventBus.getDefault( ).post(
                            new NavigationEvent(
                                    NavigationType.MENU,
                                    R.string.nav_paymentsettings_fragment,
                                    R.id.container,
                                    list,
                                    false
                            ) );
                    break;
                case R.id.nav_drawer_profile:
                    EventBus.getDefault( ).post(
                            new NavigationEvent(
                                    NavigationType.MENU,
                                    R.string.nav_profile_fragment,
                                    R.id.container,
                                    list,
                                    false
                            ) );
                    break;
                case R.id.nav_drawer_reservations:
                    EventBus.getDefault( ).post(
                            new NavigationEvent(
                                    NavigationType.MENU,
                                    R.string.nav_orders_overview_fragment,
                                    R.id.container,
                                    list,
                                    false
                            ) );
                    break;
            }
            activity.openCloseDrawer( false );
            return true;
        } );

        mRegistrationBroadcastReceiver = new BroadcastReceiver( ) {
            @Override
            public void onReceive( Context context, Intent intent ) {
                SharedPreferences sharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences( context );
                boolean sentToken = sharedPreferences
                        .getBoolean( "sentTokenToServer", false );
                if( sentToken ) {
                    Log.e( TAG, "onReceive: yay alles is goed" );
                } else {
                    Log.e( TAG, "onReceive: oopsie niet goed" );
                }
            }
        };

        // Token registration starts only when checkPlayServices returns true; on false that method
        // has already shown an error dialog or finished the activity.
        if( checkPlayServices( ) ) {
            Intent intent = new Intent( this, RegistrationIntentService.class );
            startService( intent );
        }


        // Launched from a notification: a status update opens the active-ride screen for that
        // ride (the main fragment if the ride cannot be fetched), and any other type is passed on
        // as an event. A plain launch shows the main fragment.
        if( getIntent( ) != null && getIntent( ).getExtras( ) != null && getIntent( ).getExtras( ).containsKey( "notification" ) ) {
            try {
                PushNotificationEvent event = getIntent( ).getExtras( ).getParcelable( "notification" );
                // Removing the extra from the activity's intent keeps later reads of getIntent
                // from handling the same notification a second time.
                getIntent().removeExtra( "notification" );
                if( "status_update".equals( event.getType( ) ) ) {
                    Backend.getDefault( )
                            .getOrderManager( )
                            .getRideRepository( )
                            .getPushRide( event.getRideId( ), new ObjectCallback<Ride>( ) {
                                @Override
                                public void onSuccess( Ride ride ) {
                                    // The payment method tag is copied onto the ride only when the
                                    // order has payments; vehicle and driver entries are added to
                                    // the bundle only when present, so the receiving fragment must
                                    // cope with them missing.
                                    if( ride.getOrder().getPayments() != null ) {
                                        ride.setPaymentMethod( ride.getOrder().getPayments().getPaymentMethod().getTag() );
                                    }
                                    final Bundle bundle = new Bundle( );
                                    bundle.putSerializable( getString( R.string.bundle_ride ), ride );
                                    if( ride.getVehicle( ) != null )
                                        bundle.putSerializable( getString( R.string.bundle_vehicle ), ride.getVehicle() );
                                    if( ride.getDriver( ) != null )
                                        bundle.putSerializable( getString( R.string.bundle_driver ), ride.getDriver( ) );

                                    NavigationManager.getinstance(MainActivity.this)
                                            .showFragment(
                                            R.string.nav_active_ride_fragment,
                                            R.id.container,
                                            null,
                                            false,
                                            bundle);

                                }

                                @Override
                                public void onError( Throwable t ) {
                                    // A failed ride fetch falls back to the main fragment so the
                                    // container is not left empty.
                                    NavigationManager.getinstance(MainActivity.this).showFragment(
                                            R.string.nav_main_fragment,
                                            R.id.container,
                                            null,
                                            false,
                                            null);
                                }
                            } );
                } else {
                    // Posted sticky so onEventMainThread still receives it once onResume registers
                    // this activity with EventBus, which has not happened yet during onCreate.
                    EventBus.getDefault( ).postSticky( event );

                }
            } catch( Exception e ) {
                e.printStackTrace( );
            }
        } else if( savedInstanceState == null ) { // open the app; a re-created one keeps its restored screens
            NavigationManager.getinstance(MainActivity.this).showFragment(
                    R.string.nav_main_fragment,
                    R.id.container,
                    null,
                    false,
                    null);
        }


        // The check reschedules itself every five minutes after each result; onPause cancels it and
        // onResume starts it again.
        locationChecker = this::checkLocationService;

        // Runs the first location check right away; onResume cancels and reschedules the same
        // Runnable.
        BackgroundExecutor.executeOnBackground(locationChecker);
        updateActiveCount( );
        // Marks the app as in the foreground; onStop sets the flag back to true.
        if(Application.APP_ON_BACKGROUND)
            Application.APP_ON_BACKGROUND = false;

    }


    /**
     * Handles intents delivered while the activity already exists. A notification extra is posted
     * as a sticky PushNotificationEvent for onEventMainThread, even for status updates, which
     * onEventMainThread then offers as a dialog button instead of opening the ride directly as
     * onCreate does. Other intents whose scheme equals the payment callback scheme resource are
     * posted as a sticky PaymentSetupCallbackEvent carrying the data URI.
     */
    @Override
    protected void onNewIntent( Intent intent ) {
        super.onNewIntent( intent );
        if( intent != null && intent.getExtras( ) != null && intent.getExtras( ).containsKey( "notification" ) ) {
            try {
                PushNotificationEvent event = intent.getExtras( ).getParcelable( "notification" );
                intent.getExtras( ).remove( "notification" );
                EventBus.getDefault( ).postSticky( event );
                Log.e( TAG, "onNewIntent: " + event.getMessage( ) );
            } catch( Exception e ) {
                e.printStackTrace( );
            }
        } else {
            if( getString( R.string.adyen_callback_scheme ).equals( intent.getScheme( ) ) ) {
                EventBus.getDefault( ).postSticky( new PaymentSetupCallbackEvent( intent.getData( ) ) );
                Log.d( TAG, "" + intent.getData( ).toString( ) );
            }
        }
    }

    /**
     * Disconnects the Google API client while the activity is not visible and sets
     * APP_ON_BACKGROUND, which onCreate and onResume clear again.
     */
    @Override
    protected void onStop( ) {
        super.onStop( );
        if(mGoogleApiClient.isConnected())
            mGoogleApiClient.disconnect();
        if(!Application.APP_ON_BACKGROUND)
            Application.APP_ON_BACKGROUND = true;
    }

    @Override
    protected void onDestroy( ) {

        super.onDestroy( );

    }

    /**
     * Undoes what onResume sets up: the registration receiver, the EventBus subscription and the
     * pending location check. Any of these added to onResume needs its counterpart here.
     */
    @Override
    protected void onPause( ) {
        LocalBroadcastManager.getInstance( this ).unregisterReceiver( mRegistrationBroadcastReceiver );
        super.onPause( );
        if( EventBus.getDefault( ).isRegistered( this ) )
            EventBus.getDefault( ).unregister( this );
        BackgroundExecutor.cancel(locationChecker);
    }

    @Override
    protected void onResume( ) {

        super.onResume( );
        // Reconnects a client that onStop disconnected, or builds and connects one if none exists
        // yet.
        if(mGoogleApiClient != null && !mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
        } else if(mGoogleApiClient == null)
        {
            getGoogleApiClient( );
            mGoogleApiClient.connect( );
        }

        // Registering replays any sticky PushNotificationEvent posted while paused, from onCreate
        // or from onNewIntent, delivering it to onEventMainThread.
        if( !EventBus.getDefault( ).isRegistered( this ) )
            EventBus.getDefault( ).register( this );


        LocalBroadcastManager.getInstance( this )
                .registerReceiver( mRegistrationBroadcastReceiver, new IntentFilter( "registrationComplete" ) );
        if(Application.APP_ON_BACKGROUND)
            Application.APP_ON_BACKGROUND = false;
        // Started again after onPause's cancel: at once until a check has run, then one interval
        // on, so a declined settings dialog is not asked for again at once.
        BackgroundExecutor.cancel(locationChecker);
        BackgroundExecutor.executeOnBackground(locationChecker, mLocationRequest == null ? 0 : 5*60*1000);

        // The uncached user lookup on every resume serves only to detect errors; a successful
        // result is ignored.
        Backend.getDefault().getUserManager().getUserRepository().getCurrentUserNoCache( new ObjectCallback<User>() {
            @Override
            public void onSuccess( User object ) {

            }

            @Override
            public void onError( Throwable t ) {

                if ( t instanceof APIError ){
                    APIError apiError = (APIError) t;
                    // A 401 runs the same local clearing and logout sequence as the drawer's
                    // logout item and ends on the login activity; other API errors are ignored.
                    if( apiError.getStatusCode() != null && apiError.getStatusCode().intValue() == 401 )
                    {
                        Application.clearPrefs();
                        Backend.getDefault().getOrderManager().setCurrentOrderId( null );
                        Backend.getDefault().getOrderManager().setCurrentOrder( null );
                        Backend.getDefault().getOrderManager().setCurrentRideId( null );
                        Backend.getDefault().getOrderManager().setCurrentRide( null );
                        getLoaderView( ).show( "loader", null );
                        Backend.getDefault().getUserManager().logout( new VoidCallback( ) {
                            @Override
                            public void onSuccess( ) {
                                getLoaderView( ).hide( "loader" );
                                EventBus.getDefault( ).post(
                                        new NavigationEvent(
                                                NavigationType.ACTIVITY,
                                                R.string.nav_login_activity,
                                                getApplicationContext( )
                                        )
                                );
                            }

                            @Override
                            public void onError( Throwable t ) {
                                getLoaderView( ).hide( "loader" );
                                EventBus.getDefault( ).post(
                                        new NavigationEvent(
                                                NavigationType.ACTIVITY,
                                                R.string.nav_login_activity,
                                                getApplicationContext( )
                                        )
                                );
                            }
                        } );
                    }
                } else if (t instanceof UnknownHostException) {
                    // Shows the shared connection dialog unless it is already visible, so repeated
                    // resumes while offline do not open it again.
                    if (mConnectionDialog != null && !mConnectionDialog.isShowing())
                        mConnectionDialog.show();
                }
            }
        } );

    }

    /**
     * Sticky with MAIN_ORDERED, so events posted before registration arrive when onResume
     * registers, and handling is queued on the main thread in posting order.
     */
    @Subscribe( threadMode = ThreadMode.MAIN_ORDERED, sticky = true )
    public void onEventMainThread(PushNotificationEvent event) {
        // Returning here skips removeStickyEvent, so the event stays sticky for the next
        // registration.
        if(isFinishing())
            return;

        // Only events that carry a ride id refresh the drawer badge.
        if(event.getRideId() != null)
            updateActiveCount();

        final MainActivity activity = this;
        if( event.shouldShowDialog( ) ) {

            // Cancels all of this app's posted notifications before the dialog shows the event's
            // title and message.
            NotificationManager notificationManager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );
            notificationManager.cancelAll( );
            AlertDialog.Builder builder = new AlertDialog.Builder( this )
                    .setTitle( event.getTitle( ) )
                    .setMessage( event.getMessage( ) )
                    .setPositiveButton( getString( "ok" ), ( di, i ) -> {
                        // For status updates (compared ignoring case here), OK refreshes whichever
                        // ride screen is in the container: the active ride's data or the
                        // overview's list of active rides.
                        if( "status_update".equalsIgnoreCase( event.getType( ) ) ) {
                            if( activity.getSupportFragmentManager( ).findFragmentById( R.id.container ) instanceof ActiveRideFragment ) {
                                ( (ActiveRideFragment) activity.getSupportFragmentManager( ).findFragmentById( R.id.container ) )
                                        .upDateData( );
                            } else if( activity.getSupportFragmentManager( ).findFragmentById( R.id.container ) instanceof OrdersOverviewFragment ) {
                                ( (OrdersOverviewFragment) activity.getSupportFragmentManager( ).findFragmentById( R.id.container ) ).getActiveRides();
                            }
                        }
                        event.getAction( );


                    } );
            // The to-ride button is added only for status updates (compared case-sensitively) when
            // the container does not already hold an ActiveRideFragment. It fetches the ride,
            // builds the same bundle as onCreate and navigates with a MENU NavigationEvent; a
            // failed fetch does nothing.
            if(!(getSupportFragmentManager( ).findFragmentById( R.id.container ) instanceof ActiveRideFragment) && "status_update".equals( event.getType( ) ) )
            {
                builder.setNegativeButton( getString( "to_ride" ), ( di, i ) -> {
                    Backend.getDefault( )
                            .getOrderManager( )
                            .getRideRepository( )
                            .getPushRide( event.getRideId( ), new ObjectCallback<Ride>( ) {
                                @Override
                                public void onSuccess( Ride ride ) {
                                    if( ride.getOrder().getPayments() != null ) {
                                        ride.setPaymentMethod( ride.getOrder().getPayments().getPaymentMethod().getTag() );
                                    }
                                    final Bundle bundle = new Bundle( );
                                    bundle.putSerializable( getString( R.string.bundle_ride ), ride );
                                    if( ride.getVehicle( ) != null )
                                        bundle.putSerializable( getString( R.string.bundle_vehicle ), ride.getVehicle() );
                                    if( ride.getDriver( ) != null )
                                        bundle.putSerializable( getString( R.string.bundle_driver ), ride.getDriver( ) );
                                    EventBus.getDefault().post(
                                            new NavigationEvent(
                                                    NavigationType.MENU,
                                                    R.string.nav_active_ride_fragment,
                                                    R.id.container,
                                                    animlist,
                                                    false,
                                                    bundle
                                            ));
                                }

                                @Override
                                public void onError( Throwable t ) {

                                }
                            });

                });
            }
            AlertDialog dlg = builder.show( );
            // The dismiss listener runs after either button and on cancel, refreshing the ride
            // screens for every event type, not only status updates, so after OK on a status
            // update the refresh runs twice.
            dlg.setOnDismissListener( di -> {
                if( activity.getSupportFragmentManager().findFragmentById( R.id.container) instanceof ActiveRideFragment ) {
                    ((ActiveRideFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container)).upDateData();
                } else if( activity.getSupportFragmentManager().findFragmentById( R.id.container) instanceof OrdersOverviewFragment ) {
                    ((OrdersOverviewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container)).getActiveRides();
                }
                event.getAction( );
            } );
        } else {
            event.getAction( );
        }
        // Removing the sticky copy keeps the next onResume registration from delivering this event
        // again.
        EventBus.getDefault().removeStickyEvent(event);
    }

    @Override
    protected void onStart( ) {
        super.onStart( );

    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        // Example: a user-resolvable result shows the Play Services error dialog and returns
        // false; a non-resolvable one logs, finishes the activity and also returns false.
        int result;
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance( );
        result = apiAvailability.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(result)) {
                apiAvailability.getErrorDialog(this, result, PLAY_SERVICES_RESOLUTION_REQUEST)
                        .show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Connection failures reported by the auto-managed client end here and are ignored.
     */
    @Override
    public void onConnectionFailed( ConnectionResult connectionResult ) {

    }

    /**
     * Back first closes an open drawer; otherwise a BACK NavigationEvent hands back navigation to
     * its EventBus subscriber.
     */
    @Override
    public void onBackPressed( ) {
        if( mDrawer.isDrawerOpen( mNavView))
        {
            this.openCloseDrawer( false );
        } else {
            EventBus.getDefault( ).post(
                    new NavigationEvent(
                            NavigationType.BACK
                    )
            );
        }
    }

    /**
     * Asks before closing; OK finishes this activity and every activity below it in the task with
     * the same affinity, while Cancel only dismisses the dialog.
     */
    @Subscribe
    public void onEvent( CloseAppEvent event ) {
        final MainActivity activity = this;
        new AlertDialog.Builder( this )
                .setMessage( getString( "close_app" ) )
                .setPositiveButton( getString( "ok" ), ( di, i ) ->
                {
                    activity.finish( );
                    activity.finishAffinity( );
                } )
                .setNegativeButton( android.R.string.cancel, ( di, i ) -> di.dismiss( ) )
                .show( );
    }

    @Subscribe
    public void onEvent( DrawerEvent event ) {
        this.openCloseDrawer( event.mOpenDrawer );

    }

    /**
     * true opens the navigation drawer and false closes it; the else-if test always holds when it
     * is reached.
     */
    public void openCloseDrawer( boolean open ) {
        if( open )
            mDrawer.openDrawer( mNavView );
        else if( !open )
            mDrawer.closeDrawer( mNavView );
    }


    /**
     * Shows a long toast with the no-network message unless the activity is already finishing.
     */
    @Subscribe
    public void onEvent( NoNetworkEvent event ) {
        if(!isFinishing())
            Toast.makeText(
                    this,
                    getString( "no_network_available_message" ),
                    Toast.LENGTH_LONG
            ).show();
    }

    /**
     * Permission results are passed on only when the container holds a MainFragment; any other
     * fragment there does not get them from here.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults ) {
        super.onRequestPermissionsResult( requestCode, permissions, grantResults );
        if(getSupportFragmentManager().findFragmentById(R.id.container) instanceof MainFragment)
            getSupportFragmentManager().findFragmentById(R.id.container).onRequestPermissionsResult(requestCode, permissions, grantResults);

    }

    /**
     * Fetches the current user's rides and counts those whose status is exactly active or started.
     * Example: statuses active, finished and started give a count of 2, so the badge is made
     * visible with the text 2; a count of 0 hides it. A failed fetch leaves the badge as it was.
     */
    public void updateActiveCount( ) {
        Backend.getDefault( )
                .getOrderManager( )
                .getRideRepository( )
                .getActiveRides( Backend.getDefault( ).getUserManager( ).getCurrentUserId( ), new ListCallback<Ride>( ) {
                    @Override
                    public void onSuccess( List<Ride> objects ) {
                        int count = 0;
                        for (Ride ride : objects){
                            Log.e(TAG, "onSuccess: status " + ride.getStatus() + " " + ride.getForeignId() );
                            if("active".equals(ride.getStatus()) || "started".equals(ride.getStatus())){
                                count++;
                            }
                        }
                        if(mActiveRideCount.getVisibility() == View.GONE && count > 0) {
                            mActiveRideCount.setVisibility( View.VISIBLE );
                            mActiveRideCount.setText(String.valueOf(count));
                        } else if(count > 0){
                            mActiveRideCount.setText(String.valueOf(count));
                        } else {
                            mActiveRideCount.setVisibility( View.GONE );
                        }
                    }

                    @Override
                    public void onError( Throwable t ) {

                    }
                } );

    }

    /**
     * Builds a high-accuracy location request and asks the settings API whether the device
     * settings meet it. On RESOLUTION_REQUIRED it opens the system dialog, whose answer reaches
     * onActivityResult under REQUEST_CHECK_SETTINGS. Whatever the status, the callback schedules
     * the next check 5*60*1000 = 300,000 ms later, so the loop keeps running until onPause cancels
     * it.
     */
    public void checkLocationService( ) {
        mLocationRequest = new LocationRequest( );
        // The interval works out to 60*10000 = 600,000 ms and the fastest interval to 30*1000 =
        // 30,000 ms; only the settings check uses this request.
        mLocationRequest.setInterval(60*10000).setFastestInterval(30*1000).setPriority(  LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationSettingBuilder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest);

        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient,
                        mLocationSettingBuilder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();
                switch (status.getStatusCode()) {
                    // SUCCESS, SETTINGS_CHANGE_UNAVAILABLE and any other code take no action
                    // beyond the rescheduling below.
                    case LocationSettingsStatusCodes.SUCCESS:
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            // Show the dialog by calling startResolutionForResult(),
                            // and check the result in onActivityResult().
                            status.startResolutionForResult(MainActivity.this, REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException e) {
                            // Ignore the error.
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        break;
                    default:
                        break;
                }
                BackgroundExecutor.executeOnBackground(MainActivity.this.locationChecker, 5*60*1000);
            }
        });

    }

    /**
     * Routes results by request code; codes other than the two handled here are ignored.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult( requestCode, resultCode, data );
        switch (requestCode) {
            case REQUEST_CHECK_SETTINGS: {
                switch ( resultCode ){
                    // Example: the user declines the location settings dialog, RESULT_CANCELED
                    // arrives, and a notice with the location_service_needed text is shown; the
                    // next check is already scheduled by checkLocationService.
                    case Activity.RESULT_CANCELED:
                        new AlertDialog.Builder( this )
                                .setMessage( getString( "location_service_needed" ) )
                                .setPositiveButton( getString( "ok" ), null)
                        .show();
                        break;
                    default:
                        break;
                }

                break;
            }// REQUEST_CHECK_SETTINGS

            // PayPal results go to AddPaymentDataFragment, and only when it is the
            // fragment in the container.
            case AddPaymentDataFragment.PAYPAL_REQUEST_CODE: {
                if(getSupportFragmentManager().findFragmentById(R.id.container) instanceof AddPaymentDataFragment)
                    ((AddPaymentDataFragment)getSupportFragmentManager().findFragmentById(R.id.container)).onActivityResult( requestCode, resultCode, data );
            }
        }
    }
}
