/*
 * Base activity that binds each instance to the Backend for its lifetime and reports app
 * activation to the Facebook app events logger on resume and pause. It also manages blocking
 * progress spinners keyed by string id. getLoaderView hands out one LoaderViewManager per
 * activity, created on first use, or a no-op stub once the activity is finishing. finish dismisses
 * every spinner before the activity closes.
 */
package com.peldafen.passenger.base;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.api.GoogleApiClient;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.peldafen.passenger.R;
import com.peldafen.passenger.data.managers.Backend;

import java.util.ArrayList;

public class BaseActivity extends AppCompatActivity {

    private LoaderViewManager mLoaderViewManager;
    /**
     * Four animation resource ids in a fixed order: enter, exit, enter from back stack, exit from
     * back stack.
     */
    public ArrayList animlist;

    /**
     * Keeps each shown spinner paired with its id in loaders; show and hide keep at most one
     * spinner per id.
     */
    public static class LoaderViewManager implements ILoaderViewManager {
        /**
         * Returned while the activity is finishing, so callers can show or hide without opening
         * dialogs on a closing window.
         */
        static ILoaderViewManager STUB = new ILoaderViewManager(){

            @Override
            public void hide(String iId) {}

            @Override
            public void hideAll() {}

            @Override
            public boolean isShowing(String iId) { return false; }

            @Override
            public void show(String iId, String iMsg) {}
        };

        private final BaseActivity activity;
        protected int windowColor = 0x80000000;
        ArrayList<Pair<String, KProgressHUD>> loaders = new ArrayList<>();

        LoaderViewManager(BaseActivity activity) {
            this.activity = activity;
            TypedValue typedValue = new TypedValue();
            activity.getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);
            windowColor = activity.getResources().getColor(R.color.black);
            // Keeps the RGB bits of black and sets the alpha byte to 0xD0, so the spinner window
            // is mostly opaque.
            windowColor = (windowColor & 0x00FFFFFF) | 0xD0000000;
        }

        public int getWindowColor() {
            return windowColor;
        }

        @Override
        public void show(String iId, String iMsg) {
            // Dismisses any spinner already under this id first, so showing twice with one id
            // replaces the earlier spinner.
            hide(iId);
            KProgressHUD progress = KProgressHUD.create(activity).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
            if(iMsg != null) {
                progress.setLabel(iMsg);
            }
            // Not cancellable, so the spinner stays until hide or hideAll dismisses it.
            progress.setCancellable(false)
                    .setAnimationSpeed(1)
                    .setWindowColor(windowColor)
                    .setDimAmount(0.5f);
            KProgressHUD loaderView = progress.show();
            loaders.add(new Pair<>(iId, loaderView));
        }

        @Override
        public boolean isShowing(String iId) {
            // Reports only what is tracked in loaders, not whether the dialog is still on screen.
            for (Pair<String, KProgressHUD> idWithLoader : loaders) {
                if(idWithLoader.first.equals(iId)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void hideAll() {
            for (Pair<String, KProgressHUD> loader : loaders) {
                loader.second.dismiss();
            }
            loaders.clear();
        }

        @Override
        public void hide(String iId) {
            // Only the first entry with this id is dismissed; an unknown id does nothing.
            Pair<String, KProgressHUD> found = null;
            for (Pair<String, KProgressHUD> idWithLoader : loaders) {
                if(idWithLoader.first.equals(iId)) {
                    idWithLoader.second.dismiss();
                    found = idWithLoader;
                    break;
                }
            }
            if(found != null) {
                loaders.remove(found);
            }
        }
    }

    public interface ILoaderViewManager {
        void show(String iId, String iMsg);
        boolean isShowing(String iId);
        void hideAll();
        void hide(String iId);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with unbind in onDestroy.
        Backend.getDefault().bind(this);
        animlist = new ArrayList();
        animlist.add(R.anim.fragment_enter);
        animlist.add(R.anim.fragment_exit);
        animlist.add(R.anim.fragment_enter_backstack);
        animlist.add(R.anim.fragment_exit_backstack);
    }

    @Override
    protected void onDestroy() {
        Backend.getDefault().unbind(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
    }

    public boolean isOnline() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        // A connection that is still being set up also counts as online.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    public ILoaderViewManager getLoaderView() {
        if(isFinishing()) { // activity is finishing, use the no-op stub
            return LoaderViewManager.STUB;
        }
        if(mLoaderViewManager == null) {
            mLoaderViewManager = new LoaderViewManager(this);
        }
        return mLoaderViewManager;
    }

    @Override
    public void finish() {
        // Runs before super.finish because isFinishing is still false here, so getLoaderView
        // returns the real manager. After super.finish it would return the stub and leave spinners
        // showing.
        getLoaderView().hideAll();

        super.finish();
    }

    public GoogleApiClient getGoogleApiClient() {
        // Returns null here; an override can supply a client.
        return null;
    }

    /**
     * Uses the application's lookup: device language, then default, then the key uppercased.
     */
    public String getString(String key) {
        return Application.getSharedInstance().getString(key);
    }
}
