/*
 * Main activity: a navigation drawer around a content frame holding IptvFragment, using a normal
 * or large theme from the ui_large preference and recreating itself when settings return with a
 * changed choice. Drawer items either swap in a new IptvFragment or launch settings or a browser
 * page, and the drawer is closed afterwards. Key presses are debounced to one per 300 ms, then
 * either close the drawer or go to the fragment. While resumed it holds a Wi-Fi multicast lock,
 * taken in onResume and released in onPause, and it keeps the window in sticky immersive mode.
 */
package ru.sollevia.iptv;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.internal.NavigationMenuView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

public class DrawerActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, IptvFragment.OnFragmentInteractionListener {
    private static final String TAG = "DrawerActivity";
    private static final int RC_SETTINGS = 100;
    private DrawerLayout drawer;
    private long mLastKeyDownTime = 0;

    /**
     * Theme most recently applied through setTheme, compared with the preference when settings
     * return.
     */
    private int themeId;

    /**
     * Non-null only between onResume and onPause.
     */
    private WifiManager.MulticastLock multicastLock;

    private boolean largeUI() {
        return PreferenceManager.getDefaultSharedPreferences(AppDelegate.getContext()).getBoolean("ui_large", false);
    }

    @Override
    public void setTheme(int resid) {
        super.setTheme(resid);
        // Recorded so onActivityResult can tell which theme the current layout was built with.
        this.themeId = resid;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is chosen before setContentView so the inflated layout uses it.
        if (largeUI()) {
            setTheme(R.style.AppTheme_Large);
        } else {
            setTheme(R.style.AppTheme);
        }
        setContentView(R.layout.activity_drawer);

        View bottomSheet = findViewById( R.id.bottom_sheet );
        // The bottom sheet is optional in the layout; when present it starts hidden.
        if (bottomSheet != null) {
            BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        }

        final NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        drawer = findViewById(R.id.drawer_layout);

        drawer.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerOpened(View v) {
                Log.d(TAG, "onDrawerOpened");
                // Focus moves into the drawer only if the navigation view accepts it; its focused
                // child is cast to the menu list.
                if (navigationView.requestFocus()) {
                    // Let the menu items inside the navigation view receive focus
                    NavigationMenuView menuView = (NavigationMenuView) navigationView.getFocusedChild();
                    if (menuView != null) {
                        menuView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                    }
                }
            }

            @Override
            public void onDrawerClosed(View v) {
                Log.d(TAG, "onDrawerClosed");
                // Each time the drawer finishes closing, the fragment's selectChannel is called.
                IptvFragment iptvFragment = (IptvFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
                if (iptvFragment != null) {
                    iptvFragment.selectChannel();
                }
            }

            @Override
            public void onDrawerStateChanged(int v) {
                Log.d(TAG, "onDrawerStateChanged");
            }

            @Override
            public void onDrawerSlide(View v, float f){}
        });

        // The channel screen is the first content; this also closes the drawer through
        // displaySelectedScreen.
        displaySelectedScreen(R.id.nav_iptv);

    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back first closes an open drawer, then leaves fullscreen in the fragment, and only
        // otherwise does the default back action.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            IptvFragment iptvFragment = (IptvFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
            if (iptvFragment != null && iptvFragment.isFullscreen) {
                iptvFragment.toggleLayout(false);
            } else {
                super.onBackPressed();
            }
        }
    }

    private void displaySelectedScreen(int itemId) {
        Fragment fragment = null;

        // Only this item replaces the content; the others start another activity and leave the
        // current fragment in place.
        if (itemId == R.id.nav_iptv) {
            fragment = IptvFragment.newInstance();

        } else if (itemId == R.id.nav_settings) {
            try {
                Intent intent = new Intent(this, SettingsActivity.class);
                // Started for a result so onActivityResult can check the theme preference when
                // settings return.
                startActivityForResult(intent, RC_SETTINGS);
            } catch (Exception e) {
                Snackbar.make(findViewById(R.id.drawer_layout), "Settings fail " + e.getMessage(), Snackbar.LENGTH_LONG).show();
            }
        } else if (itemId == R.id.nav_account) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://account.example/"));
            try {
                startActivity(browserIntent);
            } catch (ActivityNotFoundException e) {
                Snackbar.make(findViewById(R.id.drawer_layout), "Browser fail " + e.getMessage(), Snackbar.LENGTH_LONG).show();
            }

        } else if (itemId == R.id.nav_privacy) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://provider.example/files/privacy.pdf"));
            try {
                startActivity(browserIntent);
            } catch (ActivityNotFoundException e) {
                Snackbar.make(findViewById(R.id.drawer_layout), "Browser fail " + e.getMessage(), Snackbar.LENGTH_LONG).show();
            }
        }

        if (fragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, fragment);
            fragmentTransaction.commit();
        }

        // Runs for every item, including ones that open another activity.
        closeDrawer();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        displaySelectedScreen(item.getItemId());
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Reapplied on each focus gain because the system can clear these flags, e.g. after a
            // dialog or another activity.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        long keyDownTime = System.currentTimeMillis();
        // Presses within 300 ms of the last handled press are swallowed: handled at 1000 ms, a
        // press at 1200 ms is dropped and one at 1350 ms passes, since dropped presses do not
        // update mLastKeyDownTime.
        long ignorePeriod =  300;
        if (keyDownTime - mLastKeyDownTime < ignorePeriod) {
            return true;
        }

        boolean handled = true;

        // Back or Escape closes an open drawer but still falls through to the fragment below,
        // since it is not D-pad right.
        if (keyCode == KeyEvent.KEYCODE_ESCAPE || keyCode == KeyEvent.KEYCODE_BACK) {
            if (drawer != null && drawer.isDrawerOpen(Gravity.START)) {
                closeDrawer();
            }
        }

        // With the drawer open, D-pad right closes it and the key is not passed on.
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && drawer != null && drawer.isDrawerOpen(Gravity.START)) {
            closeDrawer();
        } else {
            IptvFragment fragment = (IptvFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
            // When no fragment is in the frame, default activity handling decides.
            handled = fragment != null ? fragment.onKeyDown(keyCode, event) : super.onKeyDown(keyCode, event);
        }

        mLastKeyDownTime = keyDownTime;

        return handled;
    }

    @Override
    protected void onPause() {
        try {
            if (multicastLock != null) {
                // With reference counting on, one release balances the single acquire from
                // onResume.
                multicastLock.release();
                multicastLock = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "MulticastUnlock", e);
        }
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult( requestCode, resultCode, data );
        if (requestCode == RC_SETTINGS) {
            boolean isLargeUI = largeUI();
            // Recreate when the preference and the applied theme disagree, e.g. ui_large now true
            // while themeId is AppTheme.
            boolean needRecreate = isLargeUI && themeId != R.style.AppTheme_Large ||
                    !isLargeUI && themeId == R.style.AppTheme_Large;
            if (needRecreate) {
                recreate();
            }
        }
    }

    @Override
    protected void onResume() {
        try {
            WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifi != null){
                // A new lock is created on each resume so Wi-Fi multicast packets are delivered
                // while the activity is in front; errors are only logged.
                multicastLock = wifi.createMulticastLock("multicastLock");
                multicastLock.setReferenceCounted(true);
                multicastLock.acquire();
            }
        } catch (Exception e) {
            Log.e(TAG, "MulticastLock", e);
        }
        super.onResume();
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
        Log.d(TAG, "onFragmentInteraction " + uri);
    }

    public void toggleDrawer() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            closeDrawer();
        } else {
            openDrawer();
        }
    }

    public void openDrawer() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer != null) {
            drawer.openDrawer(GravityCompat.START);
        }
    }

    public void closeDrawer() {
        // The fragment's selectChannel runs even if the drawer is already closed, and the drawer
        // listener calls it again when a close completes.
        IptvFragment iptvFragment = (IptvFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (iptvFragment != null) {
            iptvFragment.selectChannel();
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer != null) {
            drawer.closeDrawer(GravityCompat.START);
        }
    }
}
