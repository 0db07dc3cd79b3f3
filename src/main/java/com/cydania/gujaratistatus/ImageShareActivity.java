package com.cydania.gujaratistatus;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

/**
 * Represent activity for sharing or saving generated image.
 */
public class ImageShareActivity extends AppCompatActivity implements View.OnClickListener, ColorAdapter.OnColorSelectedListener {
    private final String TAG = "ImageShareActivity";

    // Request code that resumes the pending save/share action.
    private final int REQUEST_PENDING_ACTION = 1001;

    // Request code for the save flow.
    private static final int REQUEST_CREATE_DOCUMENT = 40;

    // The frame that is rendered into the image.
    FrameLayout mainFrame;

    // Holds recycler view
    RecyclerView colorList;

    /**
     * Palette from R.array.colors, filled in onCreate; the random start index and every
     * onColorSelected index must fall inside it.
     */
    int[] colors;

    // Pending action: 0 = save, 1 = share. Set from onClick, run by performPendingAction().
    private int pendingAction = 0;

    // Hosts the adaptive banner ad.
    private FrameLayout adContainer;

    // Adaptive banner size based on the container width, or the device width if not yet laid out.
    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;
        float adWidthPixels = adContainer.getWidth();
        // Before layout the container reports width 0, so the full screen width in pixels stands
        // in.
        if (adWidthPixels == 0) {
            adWidthPixels = outMetrics.widthPixels;
        }
        // Pixels become dp for the ad size, e.g. 1080 px at density 3.0 gives 360.
        int adWidth = (int) (adWidthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    // Loads and renders the adaptive-size banner into the placeholder.
    private void loadBannerAd() {
        AdView adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.admob_banner_id));
        adView.setAdSize(getAdSize());
        // Clearing first keeps repeated loads from stacking banners in the container.
        adContainer.removeAllViews();
        adContainer.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    // Runs whichever action was chosen last.
    // Save  → createDocument picker. Share → FileProvider intent.
    private void performPendingAction() {
        // Only 0 and 1 do anything; any other value is ignored.
        switch (pendingAction) {
            case 0: launchSavePicker(); break;
            case 1:
                shareImage(mainFrame);
                break;
        }
    }

    @Override
    public void onColorSelected(int colorIndex) {
        // colorIndex is used directly as an index into colors and must be in range.
        mainFrame.setBackgroundColor(colors[colorIndex]);
    }

    /**
     * Encode the current FrameLayout into a JPEG and write it to the URI that the user
     * picked in the system save picker.
     */
    public void saveImageToUri(FrameLayout frameLayout, Uri uri) {
        // The bitmap is the frame as currently drawn. The cache is destroyed in finally whether or
        // not the write succeeds.
        frameLayout.setDrawingCacheEnabled(true);
        frameLayout.buildDrawingCache();
        Bitmap bm = frameLayout.getDrawingCache();

        try {
            // Any failure while opening or writing is only logged. The success toast shows only
            // when every step completes.
            try (ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "w");
                 FileOutputStream fos = new FileOutputStream(pfd.getFileDescriptor())) {
                bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
            }

            showToast("Successfully saved to Gallery.");

        } catch (Exception e) {
            Log.e(TAG, "Error: ", e);
        } finally {
            frameLayout.destroyDrawingCache();
        }
    }

    /**
     * Open the system "Save as" picker. The result comes back via REQUEST_CREATE_DOCUMENT
     * and is routed to saveImageToUri().
     */
    void launchSavePicker() {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_TITLE, "ST_" + System.currentTimeMillis() + ".jpg");
        // The chosen URI comes back in onActivityResult under REQUEST_CREATE_DOCUMENT.
        startActivityForResult(intent, REQUEST_CREATE_DOCUMENT);
    }

    //Method used to share generated image.
    public void shareImage(FrameLayout frameLayout) {
        try {
            // The timestamp makes each share a new file. This method never deletes earlier ones.
            String fName = "ST_"+ System.currentTimeMillis() + ".jpg";
            // Sub directory in the app's internal files directory.
            File file = new File(getApplicationContext().getFilesDir().getPath(), "Gujarati Status");
            //Creating the sub directory if it does not exist.
            if (!file.exists())
                file.mkdir();
            file = new File(file, fName);
            frameLayout.setDrawingCacheEnabled(true);
            frameLayout.buildDrawingCache();
            Bitmap bm = frameLayout.getDrawingCache();
            try (FileOutputStream fOut = new FileOutputStream(file)) {
                bm.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                fOut.flush();
            }

            String message = getString(R.string.share_app_message) + getPackageName();
            //creating content uri for the saved file.
            Uri imageUri = FileProvider.getUriForFile(this, getPackageName(), file);

            Intent intent = new Intent(Intent.ACTION_SEND);
            // Without this grant the receiving app cannot open the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            intent.putExtra(Intent.EXTRA_STREAM, imageUri);
            intent.putExtra(Intent.EXTRA_TEXT, message);
            intent.setType("image/jpeg");
            startActivity(Intent.createChooser(intent, "Share via..."));

        } catch (Exception e){
            Log.e(TAG, "Error: ", e);
        }finally {
            frameLayout.destroyDrawingCache();
        }
    }

    //show a long toast
    void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // Re-runs the last chosen action whatever the resultCode is.
        if (requestCode == REQUEST_PENDING_ACTION) {
            performPendingAction();
        }
        // Only the presence of data is checked, not resultCode.
        if (requestCode == REQUEST_CREATE_DOCUMENT && resultData != null) {
            Uri uri = resultData.getData();
            saveImageToUri(mainFrame, uri);
        }
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View v) {
        // pendingAction remembers which operation to run.
        switch (v.getId()) {
            case R.id.rl_save:
                // pendingAction stays set, so a later REQUEST_PENDING_ACTION result repeats this
                // same action.
                pendingAction = 0;
                performPendingAction();
                break;
            case R.id.rl_share:
                pendingAction = 1;
                performPendingAction();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_share);
        // Any failure here is logged and the rest of setup is skipped. For example, the banner is
        // not loaded if an earlier view lookup fails.
        try {
            ActionBar actionBar = getSupportActionBar();
            if(actionBar != null) {
                actionBar.setTitle(R.string.app_title);
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
            // The "message" extra can be missing, in which case message may be null.
            String message = (getIntent() != null)?getIntent().getStringExtra("message"): "";
            mainFrame = findViewById(R.id.frame_main);
            colorList = findViewById(R.id.rcl_color);
            findViewById(R.id.rl_save).setOnClickListener(this);
            findViewById(R.id.rl_share).setOnClickListener(this);
            AppCompatTextView txtMessage = findViewById(R.id.txt_sms);
            txtMessage.setMinHeight((int) getResources().getDimension(R.dimen.min_size));
            txtMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) getResources().getDimension(R.dimen.normal_size));
            txtMessage.setMaxHeight((int) getResources().getDimension(R.dimen.max_size));
            txtMessage.setText(message);

            colors = getResources().getIntArray(R.array.colors);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
            colorList.setLayoutManager(layoutManager);
            Random random = new Random();
            // nextInt(colors.length) gives 0 to length-1. An empty palette throws, and the catch
            // below logs it.
            int index = random.nextInt(colors.length);
            if(index > colors.length)
                index = 0;
            mainFrame.setBackgroundColor(colors[index]);
            // The adapter receives the same random index that set the background.
            ColorAdapter adapter = new ColorAdapter(this, colors, index, this);
            colorList.setAdapter(adapter);

            // Load adaptive-size banner ad into the container placeholder.
            adContainer = findViewById(R.id.ad_view_container);
            // adContainer must be assigned before this call, because getAdSize reads its width.
            loadBannerAd();
        } catch (Exception e) {
            Log.e(TAG, "Error: ", e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        // Returns true for every item, so unhandled items are reported as consumed too.
        return true;
    }
}
