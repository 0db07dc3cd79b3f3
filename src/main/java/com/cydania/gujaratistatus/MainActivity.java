/*
 * Hosts the navigation drawer and swaps the status, favorite and submit fragments into one
 * container, keeping the open one in currentTab. At creation it copies the bundled database from
 * assets into the files directory if it is not there yet, opens StatusDatabase on that copy and
 * sets up the ads once. It then fetches remote statuses at most once per calendar day. Page
 * changes reported by StatusFragment drive the interstitial counter, and favorite toggles from
 * FavoriteFragment go straight to the database. Back presses first close the drawer, then show or
 * hide an exit popup in the layout that has its own banner.
 */
package com.cydania.gujaratistatus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends AppCompatActivity implements StatusFragment.OnPageActionListener,
        NavigationView.OnNavigationItemSelectedListener, FavoriteFragment.FavoriteListener{

    // Database helper
    StatusDatabase statusDatabase;

    // Ad container
    private FrameLayout adContainer;

    /**
     * Divisor used in maybeShowInterstitial, raised by one after each ad is shown, so later gaps
     * are 13 page changes, then 14, and so on.
     */
    int interstitialInterval = 12;
    /**
     * Starts below zero so the first interstitial comes sooner: maybeShowInterstitial increments
     * before it tests, so four page changes give -3, -2, -1, 0, and only 0 % 12 is 0, because
     * Java's remainder of a negative number is never 0 here.
     */
    int adCounter = -4;

    // Track current selected menu.
    int currentTab = 0;

    // Ad instance
    InterstitialAd interstitialAd = null;

    // Ensures the ads are set up at most once.
    private final AtomicBoolean adInitialized = new AtomicBoolean(false);

    // Preferences
    String prefsName = "gujaratistatus";
    /**
     * Key holding the date of the last finished sync, stored in the dd-MM-yyyy text that
     * syncFromFirebase compares against.
     */
    String prefKeyLastSync = "lastsync";

    // Adaptive banner size based on the container width, or the device width if not yet laid out.
    private AdSize getBannerAdSize() {
        android.view.Display display = getWindowManager().getDefaultDisplay();
        android.util.DisplayMetrics outMetrics = new android.util.DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = outMetrics.density;
        // The pixel width is divided by density to give the dp width the adaptive size call
        // expects; for example, a container not yet laid out on a 1080-pixel screen at density
        // 2.75 gives 1080 / 2.75 = 392.7, cut to 392.
        float adWidthPixels = adContainer.getWidth() == 0 ? outMetrics.widthPixels
                : adContainer.getWidth();
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, (int) (adWidthPixels / density));
    }

    // Loads the adaptive banner ad into the container.
    private void loadBannerAd() {
        AdView adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.admob_banner_id));
        adView.setAdSize(getBannerAdSize());
        // Any earlier banner is removed first, so repeated calls leave a single AdView in the
        // container.
        adContainer.removeAllViews();
        adContainer.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    // Sets up the banner and interstitial ads once.
    private void initAds() {
        // Bail early if the ads were already set up.
        if (adInitialized.getAndSet(true)) {
            return;
        }
        // getAndSet returns the old value, so only the first call sees false and reaches here; the
        // container is looked up before loadBannerAd because getBannerAdSize reads its width.
        adContainer = findViewById(R.id.ad_view_container);
        loadBannerAd();
        loadInterstitialAd();
    }

    //Method used initialize sync from firebase, at most once a day
    private void syncFromFirebase()
    {
        try {
            // Dates are compared as dd-MM-yyyy text in the device's locale and time zone, and the
            // 00-00-0000 fallback matches no real date, so the first launch always fetches.
            final String TODAY_DATE = new SimpleDateFormat("dd-MM-yyyy",Locale.getDefault()).format(new Date());
            final SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
            String lastSyncDate = prefs.getString(prefKeyLastSync, "00-00-0000");
            if (TODAY_DATE.equalsIgnoreCase(lastSyncDate)) {
                Log.d("Date", "today is sync");
            }
            else {
                Log.d("Date", "today is not sync");
                // A one-shot read of the gujaratistatus node: the listener fires once, so later
                // remote changes arrive only through a fetch on a later day.
                FirebaseDatabase.getInstance().getReference().child("gujaratistatus").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // Cancellation is only logged and no date is stored, so the next launch
                        // tries again.
                        Log.d("MainActivity E: ","----"+databaseError.getMessage());
                    }

                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        try {
                            // Each child value is turned into text with single quotes replaced by
                            // double quotes, then passed to insertIfAbsent; children with a null
                            // key or value are skipped.
                            for(DataSnapshot ds: dataSnapshot.getChildren()){
                                if(ds != null && ds.getKey() != null && ds.getValue() != null) {
                                    statusDatabase.insertIfAbsent(ds.getValue().toString().replace("'", "\""));
                                }
                            }
                            // The date is stored only after the whole loop finishes; an exception
                            // inside the loop skips this, so the next launch syncs again.
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString(prefKeyLastSync, TODAY_DATE);
                            editor.apply();
                        } catch (Exception e) {
                            Log.e("Error", e.getMessage());
                        }
                    }
                });
            }
        } catch (Exception e) {
            Log.e("Error", e.getMessage());
        }
    }

    // IO methods---
    // Check if a file is exist at a given location.
    public boolean fileExists(String filename) {
        // A failure while checking counts as the file being absent, because exists starts as
        // false.
        boolean exists = false;
        try {
            File file = new File(filename);
            if (file.exists()) {
                exists = true;
            }
        } catch (Exception e) {
            Log.e("Error", e.getMessage());
        }
        return exists;
    }

    //fragment manager
    public void showFragment(Fragment myFragment){
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, myFragment);
            transaction.addToBackStack(null);
            // The pop is queued before the commit, so the previous entry is popped and the new one
            // added, which keeps the back stack at one entry instead of growing with each switch.
            getSupportFragmentManager().popBackStack();
            transaction.commit();
        } catch (Exception e) {
            Log.e("Error", e.getMessage());
        }
    }

    //ads
    protected void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this,
                getResources().getString(R.string.admob_interstitial_id), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        // A failed load leaves the field null, which maybeShowInterstitial treats
                        // as having no ad to show.
                        interstitialAd = null;
                    }

                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        super.onAdLoaded(ad);
                        // The field is set before the callback is attached, because
                        // attachInterstitialCallback reads it.
                        interstitialAd = ad;
                        // The ad is shown later, from maybeShowInterstitial.
                        attachInterstitialCallback();
                    }
        });
    }
    //Attaches the full-screen callback to the loaded interstitial ad
    protected void attachInterstitialCallback() {
        // Requires a non-null interstitialAd, which holds when this is called from onAdLoaded
        // right after the assignment.
        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){
            @Override
            public void onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent();
                // Requests the next interstitial for the next maybeShowInterstitial.
                loadInterstitialAd();
            }
            @Override
            public void onAdShowedFullScreenContent() {
                super.onAdShowedFullScreenContent();
                // Cleared once shown; a new one is requested when this one is dismissed.
                interstitialAd = null;
            }
        });
    }

    public void openMoreApps() {
        try {
            // If no app handles the market scheme, startActivity throws and the store's web page
            // is opened instead.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://search?q=pub:ExampleStudio&hl=en")));
        } catch (Exception e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse
                    ("https://play.google.com/store/apps/developer?id=ExampleStudio&hl=en")));
        }
    }


    public void showPrivacyPolicy() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Are you sure that you want to open this link in external browser?");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://apps.example/privacy_policy.html"));
                        startActivity(browserIntent);
                    } catch (Exception e) {
                        // A browser launch that fails is logged and reported with a toast, and the
                        // dialog is dismissed either way.
                        Log.e("Error", e.getMessage());
                        showToast("Please try again later!");
                    }
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    //  Action for 'NO' Button
                    dialog.dismiss();
                }
            });

            //Creating dialog box
            Dialog alert = builder.create();
            // Back presses and outside touches are ignored, so only Yes or No closes the dialog.
            alert.setCancelable(false);
            alert.setCanceledOnTouchOutside(false);
            alert.show();
        } catch (Exception e) {
            Log.e("Error", e.getMessage());
        }
    }

    public void rateApp(Activity activity){
        String packageName = activity.getPackageName();
        try {
            // Same fallback as openMoreApps, using this app's package name.
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)));
        } catch (Exception e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse
                    ("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public void shareApp() {
        try {
            // The shared text is the message resource followed directly by the package name, with
            // no separator added here.
            String shareBody = getString(R.string.share_app_message)+getPackageName();
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_title));
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
            startActivity(Intent.createChooser(sharingIntent, "Share via..."));
        } catch (Exception e) {
            Log.e("Error", e.getMessage());
        }
    }

    // Shows the interstitial ad every interstitialInterval page changes, widening the interval each time.
    void maybeShowInterstitial() {
        // The pre-increment moves the counter on every page change even when no ad is loaded, so
        // an ad shows only on a multiple of the interval with an ad ready; with interval 12 and no
        // ad at 12, the next chance is 24.
        if (++adCounter % interstitialInterval == 0 && interstitialAd != null) {
            // After a show, the interval grows by one and counting restarts at zero, so the next
            // ad comes 13 page changes later.
            interstitialInterval++;
            adCounter = 0;
            // The field is not cleared here; only onAdShowedFullScreenContent clears it.
            interstitialAd.show(this);
        }
    }

    public void showToast(String message){
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    // Copies the bundled database from assets if it does not exist yet.
    public void copyDatabaseFromAssets() {
        // onCreate builds the same path for StatusDatabase, so the two strings must match.
        String destPath = getApplicationContext().getFilesDir().getPath() + "/gujaratistatus.db";
        try {
            if (!fileExists(destPath)) {
                //Assets and destination, closed whether or not the copy completes
                try (InputStream myInput = getApplicationContext().getAssets().open("gujaratistatus.db");
                     OutputStream myOutput = new FileOutputStream(destPath)) {
                    //Copy data
                    byte[] buffer = new byte[1024];
                    int length;
                    // read returns -1 at end of stream, which ends the loop, and each write copies
                    // only the bytes actually read.
                    while ((length = myInput.read(buffer)) > 0) {
                        myOutput.write(buffer, 0, length);
                    }
                    myOutput.flush();
                }
            }
        } catch (Exception e) {
            // A partial copy is removed, so the next launch copies again.
            new File(destPath).delete();
            Log.e("Error", e.getMessage());
        }
    }

    @Override
    public void onFavoriteChanged(int id, boolean isFavorite) {
        // statusDatabase stays null if onCreate failed before creating it, and the change is then
        // dropped.
        if(statusDatabase != null)
            statusDatabase.setFavorite(id, isFavorite);
    }
    @Override
    public void onPageSelected(int position){
        // Every page change StatusFragment reports counts toward the next interstitial.
        maybeShowInterstitial();
    }

    @Override
    public void onBackPressed() {

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back presses move through three states: close an open drawer, otherwise hide a visible
        // exit popup, otherwise show the popup.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
        else if(findViewById(R.id.exit_popup).getVisibility() == View.VISIBLE) {
            hideExitPopup();
        }
        else{
            findViewById(R.id.exit_popup).setVisibility(View.VISIBLE);
            //Banner ad
            final AdView adViewExit = findViewById(R.id.adViewExit);
            AdRequest adRequestExit = new AdRequest.Builder()
                    .build();
            // Each time the popup opens, a new banner request is made and the buttons get fresh
            // listeners; the ad view becomes visible only once an ad loads.
            adViewExit.loadAd(adRequestExit);
            adViewExit.setAdListener(new AdListener(){
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adViewExit.setVisibility(View.VISIBLE);
                }
            });
            findViewById(R.id.btn_cancel).setOnClickListener(view -> onCancelExit(view));
            findViewById(R.id.btn_exit).setOnClickListener(view -> onConfirmExit(view));
        }
    }

    private void onCancelExit(View v) {
        hideExitPopup();
    }

    private void onConfirmExit(View v) {
        try {
            finish();
            // System.exit(0) ends the whole process after finish, not just this activity.
            System.exit(0);
        } catch (Exception e) {
            Log.e("Error", e.getMessage());
        }
    }

    private void hideExitPopup() {
        Animation zoomOut = AnimationUtils.loadAnimation(this, R.anim.zoom_out);

        View view = findViewById(R.id.exit_card_view);
        view.startAnimation(zoomOut);

        zoomOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // The popup is hidden only when the zoom-out ends, so the card stays on screen
                // while it animates.
                findViewById(R.id.exit_popup).setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
    }
    // Fragment load default fragment
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        try {
            // The database file must exist before StatusDatabase opens it at the same path, so the
            // copy runs first.
            copyDatabaseFromAssets();
            initAds();

            String destPath = getApplicationContext().getFilesDir().getPath() + "/gujaratistatus.db";
            statusDatabase = new StatusDatabase(destPath);

            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this,
                    drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawer.addDrawerListener(toggle);
            toggle.syncState();
            NavigationView navigationView = findViewById(R.id.nav_view);
            navigationView.setNavigationItemSelectedListener(this);

            // Fragment section
            if (findViewById(R.id.fragment_container) != null) {
                // Only the home fragment is shown at start, matching currentTab 0.
                currentTab = 0;
                showFragment(new StatusFragment());
            }
            // The sync runs last because its callback writes through statusDatabase; an exception
            // earlier in this block is only logged and skips the rest of the setup, this sync
            // included.
            syncFromFirebase();
        } catch (Exception e) {
            Log.e("Error", e.getMessage());
        }
    }
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The currentTab check avoids rebuilding the fragment already on screen; the share, rate,
        // more and privacy items leave currentTab unchanged.
        if (id == R.id.nav_home) {
            if(currentTab != 0) {
                currentTab = 0;
                showFragment(new StatusFragment());
            }
        } else if (id == R.id.nav_favorite) {
            if(currentTab != 1) {
                currentTab = 1;
                showFragment(new FavoriteFragment());
            }
        } else if (id == R.id.nav_submit) {
            if(currentTab != 2) {
                currentTab = 2;
                showFragment(new SubmitFragment());
            }
        } else if (id == R.id.nav_share) {
            shareApp();
        } else if (id == R.id.nav_rate) {
            rateApp(this);
        }  else if (id == R.id.nav_more) {
            openMoreApps();
        } else if (id == R.id.nav_privacy) {
            showPrivacyPolicy();
        }

        // The drawer is closed and true returned for every item, including ids that match no
        // branch.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }
}
