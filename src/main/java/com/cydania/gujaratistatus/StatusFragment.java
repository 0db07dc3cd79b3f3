/*
 * Shows the stored active statuses one per page in a ViewPager and lets the user copy, share, send
 * to WhatsApp, turn into an image, step between pages and toggle a favourite mark. onCreateView
 * opens a StatusDatabase file under the app's files directory and keeps its cursor, which the
 * pager adapter and every action method reposition to the page they need before reading the
 * "message" or "id" column. Page changes and favourite toggles are passed to the host through
 * OnPageActionListener, which onAttach picks up only when the host implements it. onDestroy closes
 * the cursor and database.
 */
package com.cydania.gujaratistatus;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * The context field is set in onAttach, so it must run before onCreateView, which reads it to
 * build the database path and the adapter.
 */
public class StatusFragment extends Fragment implements View.OnClickListener {
    /**
     * One cursor shared by the adapter and all actions, so each reader moves it to its own
     * position first instead of trusting where it was left.
     */
    private Cursor cursor;
    private Context context;
    private ViewPager pager;
    StatusDatabase database;

    private OnPageActionListener pageListener;

    /**
     * Callbacks to the host; the fragment never requires one, and every notify call is skipped
     * when none is set.
     */
    public interface OnPageActionListener{
        void onPageSelected(int page);

        void onFavoriteChanged(int id, boolean isFavourite);
    }

    public StatusFragment() {
    }

    /**
     * Builds each page from the cursor row at the same position, so page index equals cursor row
     * index.
     */
    class StatusPagerAdapter extends PagerAdapter{
        Context context;
        private StatusPagerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return (view == object);
        }

        @Override
        public int getCount() {
            // A null cursor gives zero pages rather than a failure.
            return cursor != null ? cursor.getCount() : 0;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, final int position) {
            View layout = LayoutInflater.from(context).
                    inflate(R.layout.item_message_page, container, false);
            TextView txtMsg = layout.findViewById(R.id.txt_sms);
            // The pager creates neighbouring pages out of order, so the cursor is moved to this
            // page's row before reading it.
            cursor.moveToPosition(position);
            txtMsg.setText(cursor.getString(cursor.getColumnIndex("message")));
            // The filled icon marks a favourite; with no database every page starts with the
            // outline icon.
            if(database != null && database.isFavorite(cursor.getInt(cursor.getColumnIndex("id"))))
                ((FloatingActionButton)layout.findViewById(R.id.float_favorite))
                        .setImageResource(R.drawable.ic_bookmark);
            else
                ((FloatingActionButton)layout.findViewById(R.id.float_favorite))
                        .setImageResource(R.drawable.ic_bookmark_border);
            layout.findViewById(R.id.float_favorite)
                    .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // By click time the cursor has probably been moved by other pages or actions,
                    // so it is repositioned to this page's row again.
                    cursor.moveToPosition(position);
                    // The new state is the opposite of the stored one: not yet favourite becomes
                    // filled and reported true, otherwise outline and false. This code only swaps
                    // the icon and reports through notifyFavoriteChanged; it writes nothing to the
                    // database itself.
                    if(database != null && !database.isFavorite(cursor.getInt(cursor.getColumnIndex("id")))) {
                        ((FloatingActionButton)layout.findViewById(R.id.float_favorite))
                                .setImageResource(R.drawable.ic_bookmark);
                        notifyFavoriteChanged(cursor.getInt(cursor.getColumnIndex("id")), true);
                    }
                    else {
                        ((FloatingActionButton)layout.findViewById(R.id.float_favorite))
                                .setImageResource(R.drawable.ic_bookmark_border);
                        notifyFavoriteChanged(cursor.getInt(cursor.getColumnIndex("id")), false);
                    }
                }
            });
            // The pager expects instantiateItem to add the view itself; returning the view as the
            // key is what lets isViewFromObject match it by identity.
            container.addView(layout);
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View layout = inflater.inflate(R.layout.fragment_status, container, false);
        pager = layout.findViewById(R.id.view_pager);
        layout.findViewById(R.id.ll_previous).setOnClickListener(this);
        layout.findViewById(R.id.ll_share).setOnClickListener(this);
        layout.findViewById(R.id.ll_whatsapp).setOnClickListener(this);
        layout.findViewById(R.id.ll_twitter).setOnClickListener(this);
        layout.findViewById(R.id.ll_copy).setOnClickListener(this);
        layout.findViewById(R.id.ll_next).setOnClickListener(this);
        String dbPath = context.getApplicationContext().getFilesDir().getPath() + "/gujaratistatus.db";
        database = new StatusDatabase(dbPath);
        // With no cursor the adapter is not set and the pager stays empty, though the page
        // listener is still added.
        cursor = database.getActiveStatuses();
        if(cursor != null)
            pager.setAdapter(new StatusPagerAdapter(context));
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                notifyPageChanged(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        return layout;
    }

    @Override
    public void onDestroy() {
        // Drops the listener so later events go nowhere, then closes the cursor and database
        // opened in onCreateView.
        super.onDestroy();
        pageListener = null;
        if(cursor != null)
            cursor.close();
        database.close();
    }

    /**
     * getPackageInfo throws when the package is absent, so any exception maps to false.
     */
    boolean isPackageInstalled(String packageName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void notifyPageChanged(int position){
        if(pageListener != null)
            pageListener.onPageSelected(position);
    }

    public void notifyFavoriteChanged(int id, boolean isFavourite){
        if(pageListener != null)
            pageListener.onFavoriteChanged(id, isFavourite);
    }

    public void showToast(String text){
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    private void copyMessage(){
        try {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            // Reads the row matching the page currently shown; exceptions from the clipboard or
            // cursor are printed and the copy is silently dropped.
            cursor.moveToPosition(pager.getCurrentItem());
            clipboard.setText(cursor.getString(cursor.getColumnIndex("message")));
            showToast("Copied status");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void shareMessage(){
        try {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            cursor.moveToPosition(pager.getCurrentItem());
            share.putExtra(Intent.EXTRA_TEXT, cursor.getString(cursor.getColumnIndex("message")));
            // A chooser lets the user pick any app that accepts plain text.
            startActivity(Intent.createChooser(share, "Share via"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void shareToPackage(String packageName){
        try {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_title));
            cursor.moveToPosition(pager.getCurrentItem());
            sharingIntent.putExtra(Intent.EXTRA_TEXT, cursor.getString(cursor.getColumnIndex("message")));
            // Setting the package sends straight to that app with no chooser.
            sharingIntent.setPackage(packageName);
            startActivity(sharingIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void shareToWhatsApp(){
        // Checked first so a missing app gets a toast instead of a failed start that would only be
        // printed.
        if(isPackageInstalled("com.whatsapp"))
            shareToPackage("com.whatsapp");
        else
            showToast("WhatsApp is not installed on your Device.");
    }

    private void shareAsImage(){
        try {
            Intent image = new Intent(context, ImageShareActivity.class);
            cursor.moveToPosition(pager.getCurrentItem());
            // Only the message text is passed; the image is built by ImageShareActivity.
            image.putExtra("message", cursor.getString(cursor.getColumnIndex("message")));
            startActivity(image);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void goToNextMessage(){
        // Stops at the last page: with 5 rows and page 4 showing, next is 5, which is not below 5,
        // so nothing moves.
        int next = pager.getCurrentItem() + 1;
        if(cursor != null && next < cursor.getCount())
            pager.setCurrentItem(next, true);
    }

    private void goToPreviousMessage(){
        int prev = pager.getCurrentItem() - 1;
        // Clamped at the first page: from page 0, prev is -1, becomes 0, and the pager stays where
        // it is.
        if(prev < 0)
            prev = 0;
        pager.setCurrentItem(prev, true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ll_copy:
                copyMessage();
                break;
            case R.id.ll_share:
                shareMessage();
                break;
            // The twitter control opens the image share screen rather than a Twitter share.
            case R.id.ll_twitter:
                shareAsImage();
                break;
            case R.id.ll_whatsapp:
                shareToWhatsApp();
                break;
            case R.id.ll_previous:
                goToPreviousMessage();
                break;
            case R.id.ll_next:
                goToNextMessage();
                break;
            default: break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Without a matching host, page and favourite events are dropped, but the context is still
        // kept for the actions.
        if(context instanceof OnPageActionListener)
            pageListener = (OnPageActionListener) context;
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
