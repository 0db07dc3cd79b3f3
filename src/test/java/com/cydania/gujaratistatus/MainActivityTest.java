/*
 * Robolectric tests that drive MainActivity through its views and navigation drawer. They check
 * the results in the database file, clipboard, toasts, started intents and shared preferences, and
 * in a JSON file whose path is passed in the firebase.database.file system property. The helpers
 * idle the main looper after every action, so posted work has finished before each assertion. Each
 * test launches its own activity, and the property is cleared after every test.
 */
package com.cydania.gujaratistatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdView;
import com.google.android.material.navigation.NavigationView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The message of status id 1, which is the first page and the current status right after
     * launch.
     */
    static final String FIRST = "સુપ્રભાત! આજનો દિવસ તમારા માટે શુભ રહે.";

    MainActivity activity;

    @After
    public void clearFirebaseFile() {
        // Cleared so the file chosen by one test is not read by the next test's launch.
        System.clearProperty("firebase.database.file");
    }

    void launch() {
        // setup runs create, start and resume; visible attaches the views so the pager and lists
        // lay out.
        activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        idle();
    }

    static void idle() {
        // Runs every task already due on the main looper, such as ad callbacks posted during load.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    void nav(int id) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    // Lets the drawer's slide finish: its settling runs only where the view is drawn.
    static boolean isOpen(DrawerLayout drawer) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // computeScroll applies the drawer's settling step now that its time has passed, moving
        // the drawer to its end state.
        drawer.computeScroll();
        idle();
        return drawer.isDrawerOpen(GravityCompat.START);
    }

    ViewPager pager() {
        return activity.findViewById(R.id.view_pager);
    }

    // The pager's page that shows this status.
    View page(String status) {
        ViewPager pager = pager();
        // Only pages the pager has already built are searched, so the status must be on the
        // current page or one beside it.
        for (int i = 0; i < pager.getChildCount(); i++)
            if (status.equals(((TextView) pager.getChildAt(i).findViewById(R.id.txt_sms)).getText().toString()))
                return pager.getChildAt(i);
        throw new AssertionError("no page shows " + status);
    }

    StatusDatabase database() {
        // A second handle on the activity's database file, so reads see what the activity has
        // written. Callers close it.
        return new StatusDatabase(activity.getFilesDir() + "/gujaratistatus.db");
    }

    Intent startedIntent() {
        return shadowOf(activity).getNextStartedActivity();
    }

    // The intent inside a chooser.
    Intent chosen() {
        Intent chooser = startedIntent();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    File firebaseFile(String json) throws Exception {
        File file = File.createTempFile("firebase", ".json");
        // The property makes the app's database reads and writes go to this file, as the sync and
        // submit tests show.
        Files.writeString(file.toPath(), json);
        System.setProperty("firebase.database.file", file.getPath());
        return file;
    }

    String lastSync() {
        // The day of the last successful sync, or null before any sync has succeeded.
        return activity.getSharedPreferences("gujaratistatus", Context.MODE_PRIVATE).getString("lastsync", null);
    }

    @Test
    public void launchCopiesTheDatabaseAndShowsTheActiveStatuses() {
        launch();
        assertTrue(new File(activity.getFilesDir(), "gujaratistatus.db").exists());
        // The bundled database holds five active statuses.
        assertEquals(5, pager().getAdapter().getCount());
        assertTrue(page(FIRST).findViewById(R.id.txt_sms) instanceof CustomTextView);
        assertNotNull(activity.getSupportActionBar());
        assertTrue(((android.view.ViewGroup) activity.findViewById(R.id.ad_view_container)).getChildAt(0) instanceof AdView);
        assertNotNull(activity.interstitialAd);
    }

    @Test
    public void launchKeepsAnExistingDatabase() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File db = new File(context.getFilesDir(), "gujaratistatus.db");
        // Places the bundled file first and adds a sixth status, so a launch that copied the asset
        // again would show 5 pages, not 6.
        Files.copy(context.getAssets().open("gujaratistatus.db"), db.toPath());
        StatusDatabase database = new StatusDatabase(db.getPath());
        database.insertIfAbsent("A status added before this launch");
        database.close();
        launch();
        assertEquals(6, pager().getAdapter().getCount());
    }

    @Test
    public void nextAndPreviousStopAtTheEnds() {
        launch();
        // Previous on the first page keeps index 0.
        click(R.id.ll_previous);
        assertEquals(0, pager().getCurrentItem());
        // Five taps on next from page 0 stop at 4, the last index of five pages.
        for (int i = 0; i < 5; i++)
            click(R.id.ll_next);
        assertEquals(4, pager().getCurrentItem());
        // Throws unless the last status is among the pages the pager has built.
        page("શુભ રાત્રિ");
        click(R.id.ll_previous);
        assertEquals(3, pager().getCurrentItem());
    }

    @Test
    public void copyPutsTheCurrentStatusOnTheClipboard() {
        launch();
        click(R.id.ll_copy);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(FIRST, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied status", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheCurrentStatusAsText() {
        launch();
        click(R.id.ll_share);
        Intent send = chosen();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(FIRST, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void whatsAppSharesOnlyWhenInstalled() {
        launch();
        // The WhatsApp package is not installed yet, so the activity only shows a toast and starts
        // no intent.
        click(R.id.ll_whatsapp);
        assertEquals("WhatsApp is not installed on your Device.", ShadowToast.getTextOfLatestToast());
        assertNull(startedIntent());
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        shadowOf(activity.getPackageManager()).installPackage(whatsApp);
        click(R.id.ll_whatsapp);
        Intent send = startedIntent();
        assertEquals("com.whatsapp", send.getPackage());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(FIRST, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareAsImageOpensTheImageScreen() {
        launch();
        // Moves to page 1, so the test shows that the current status is sent, not the first one.
        click(R.id.ll_next);
        click(R.id.ll_twitter);
        Intent image = startedIntent();
        assertEquals(ImageShareActivity.class.getName(), image.getComponent().getClassName());
        assertEquals("મહેનત કરનારની ક્યારેય હાર થતી નથી.", image.getStringExtra("message"));
    }

    @Test
    public void bookmarkTogglesTheStoredFavourite() {
        launch();
        View favorite = page(FIRST).findViewById(R.id.float_favorite);
        favorite.performClick();
        StatusDatabase database = database();
        assertTrue(database.isFavorite(1));
        // getCreatedFromResId tells which drawable resource the button's icon was made from.
        assertEquals(R.drawable.ic_bookmark, shadowOf(((android.widget.ImageView) favorite).getDrawable()).getCreatedFromResId());
        favorite.performClick();
        // The same handle sees the flag cleared by the second tap.
        assertFalse(database.isFavorite(1));
        assertEquals(R.drawable.ic_bookmark_border, shadowOf(((android.widget.ImageView) favorite).getDrawable()).getCreatedFromResId());
        database.close();
    }

    @Test
    public void favouritesListTheBookmarksAndRemoveThem() {
        launch();
        page(FIRST).findViewById(R.id.float_favorite).performClick();
        nav(R.id.nav_favorite);
        RecyclerView list = activity.findViewById(R.id.rcl_favorite);
        // Measured and laid out by hand so the list creates its row views before getChildAt is
        // called.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.getChildAt(0);
        assertEquals(FIRST, ((TextView) row.findViewById(R.id.txt_sms)).getText().toString());
        row.findViewById(R.id.float_favorite).performClick();
        // The list re-queried after the host stored the removal, so the count falls from 1 to 0.
        assertEquals(0, list.getAdapter().getItemCount());
        nav(R.id.nav_home);
        // Back on home, the first page shows the unbookmarked icon, so the removal made in the
        // list reached that page too.
        assertEquals(R.drawable.ic_bookmark_border, shadowOf(((android.widget.ImageView)
                page(FIRST).findViewById(R.id.float_favorite)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void submitSendsAPastedStatusToFirebase() throws Exception {
        File file = firebaseFile("{}");
        launch();
        nav(R.id.nav_submit);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Paste is expected to drop the asterisks, so "*નવું* સ્ટેટસ મોકલો" becomes "નવું સ્ટેટસ
        // મોકલો".
        clipboard.setPrimaryClip(ClipData.newPlainText("status", "*નવું* સ્ટેટસ મોકલો"));
        click(R.id.rl_paste);
        EditText text = activity.findViewById(R.id.ed_text);
        assertEquals("નવું સ્ટેટસ મોકલો", text.getText().toString());
        click(R.id.rl_submit);
        // The submission is stored under submit with a generated key starting with sub_. Only the
        // first key is checked.
        JSONObject submit = new JSONObject(Files.readString(file.toPath())).getJSONObject("submit");
        String key = submit.keys().next();
        assertTrue(key.startsWith("sub_"));
        assertEquals("નવું સ્ટેટસ મોકલો", submit.getString(key));
        // A successful submit clears the field.
        assertEquals("", text.getText().toString());
        assertEquals(activity.getString(R.string.message_submit_data), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void submitSendsNothingBlankKnownOrShort() throws Exception {
        File file = firebaseFile("{}");
        launch();
        nav(R.id.nav_submit);
        EditText text = activity.findViewById(R.id.ed_text);
        // Text made only of spaces is refused with the required-text toast and left in the field.
        text.setText("   ");
        click(R.id.rl_submit);
        assertEquals(activity.getString(R.string.meesage_text_required), ShadowToast.getTextOfLatestToast());
        assertEquals("   ", text.getText().toString());
        // Both texts are cleared, yet the file stays {}. FIRST with spaces around it matches a
        // stored status, and "ten chars!", at ten characters, counts as too short.
        for (String sent : new String[]{" " + FIRST + " ", "ten chars!"}) {
            text.setText(sent);
            click(R.id.rl_submit);
            assertEquals("", text.getText().toString());
        }
        text.setText("to be cleared");
        click(R.id.rl_clear);
        assertEquals("", text.getText().toString());
        // No attempt in this test wrote anything to the file.
        assertEquals("{}", Files.readString(file.toPath()));
    }

    @Test
    public void drawerLinksOpenTheirPagesAndCloseTheDrawer() {
        launch();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Opened without animation, and isOpen still waits for it to settle.
        drawer.openDrawer(GravityCompat.START, false);
        assertTrue(isOpen(drawer));
        nav(R.id.nav_share);

        // The share-app text ends with the package name.
        assertEquals(activity.getString(R.string.share_app_message) + "com.cydania.gujaratistatus",
                chosen().getStringExtra(Intent.EXTRA_TEXT));
        // Choosing an item also closes the drawer.
        assertFalse(isOpen(drawer));
        nav(R.id.nav_rate);
        assertEquals("market://details?id=com.cydania.gujaratistatus", startedIntent().getDataString());
        nav(R.id.nav_more);
        assertTrue(startedIntent().getDataString().startsWith("market://search?q="));
        nav(R.id.nav_privacy);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The privacy page opens only after the dialog's positive button is pressed.
        assertEquals("http://apps.example/privacy_policy.html", startedIntent().getDataString());
        Object home = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        nav(R.id.nav_home);
        // Home keeps the same fragment instance instead of replacing it.
        assertTrue(home == activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
        nav(R.id.nav_submit);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof SubmitFragment);
    }

    @Test
    public void backClosesTheDrawerThenAsksBeforeExit() {
        launch();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        assertTrue(isOpen(drawer));
        activity.onBackPressed();
        idle();
        // The first back closes the drawer and does not show the exit popup.
        assertFalse(isOpen(drawer));
        View popup = activity.findViewById(R.id.exit_popup);
        assertEquals(View.GONE, popup.getVisibility());
        activity.onBackPressed();
        idle();
        // The second back shows the exit popup and its ad, instead of finishing.
        assertEquals(View.VISIBLE, popup.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adViewExit).getVisibility());
        click(R.id.btn_cancel);
        // The hide is checked after a second of clock time, which allows for delayed or animated
        // work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, popup.getVisibility());
        activity.onBackPressed();
        idle();
        // Exit ends the process after finish(); the test keeps its own process alive.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                // Throwing here stops System.exit from ending the test JVM.
                throw new SecurityException("exit " + status);
            }
        });
        try {
            click(R.id.btn_exit);
        } finally {
            // Removed in finally, so later tests run without this manager even if the click
            // throws.
            System.setSecurityManager(null);
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void dailySyncStoresNewStatusesAndRecordsTheDay() throws Exception {
        firebaseFile("{\"gujaratistatus\": {\"a\": \"Today's new status\", \"b\": \"" + FIRST + "\"}}");
        launch();
        StatusDatabase database = database();
        // The test expects the apostrophe of the synced text to be stored as a double quote.
        assertEquals(1, database.countMatching("Today\"s new status"));
        // A status that is already stored is not added again, so exactly one row matches.
        assertEquals(1, database.countMatching(FIRST));
        database.close();
        // lastsync holds today's date formatted as dd-MM-yyyy.
        assertEquals(new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(new Date()), lastSync());
    }

    @Test
    public void dailySyncRetriesAfterAFailedReadAndRunsOncePerDay() throws Exception {
        // An unreadable path makes the first sync fail, so no day is recorded.
        System.setProperty("firebase.database.file", "/nonexistent/firebase.json");
        launch();
        assertNull(lastSync());
        firebaseFile("{\"gujaratistatus\": {\"a\": \"A status for the first sync\"}}");
        // A second activity on the same day syncs again, because no day was recorded, and this
        // time it records one.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertNotNull(lastSync());
        firebaseFile("{\"gujaratistatus\": {\"a\": \"A status for a second sync\"}}");
        // The third launch on the same day skips the sync, so the second status is never stored.
        launch();
        StatusDatabase database = database();
        assertEquals(1, database.countMatching("A status for the first sync"));
        assertEquals(0, database.countMatching("A status for a second sync"));
        database.close();
    }

    @Test
    public void interstitialShowsOnThe4thPageChangeThenAfter13And14() {
        launch();
        int[] shownAt = new int[3];
        int shown = 0;
        // Alternating next and previous changes the page on every click and never reaches an end.
        // The loop stops after 40 clicks if fewer than three ads show.
        for (int change = 1; shown < 3 && change <= 40; change++) {
            click(change % 2 == 1 ? R.id.ll_next : R.id.ll_previous);
            // The interval is expected to be 12 before the first showing and to grow by one after
            // each. Traced: it changes at click 4, then 17, then 31.
            if (activity.interstitialInterval != 12 + shown)
                shownAt[shown++] = change;
        }
        assertEquals(4, shownAt[0]);
        assertEquals(4 + 13, shownAt[1]);
        assertEquals(4 + 13 + 14, shownAt[2]);
        // An interstitial is still held after the third showing.
        assertNotNull(activity.interstitialAd);
    }
}
