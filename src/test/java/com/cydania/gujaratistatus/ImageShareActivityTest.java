/*
 * Robolectric tests of ImageShareActivity, started with a Gujarati message in the "message" extra.
 * Every launch builds, shows and idles the activity, so work posted during setup, such as ad
 * callbacks, has run before a test acts. The tests check the message text and size, that tapping a
 * strip swatch repaints the main frame, that the banner is added and that home finishes the
 * activity. They also check that save asks for a document and writes a JPEG into it, and that
 * share passes a FileProvider URI for a non-empty file.
 */
package com.cydania.gujaratistatus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ImageShareActivityTest {
    ImageShareActivity activity;

    @Before
    public void launch() {
        Intent intent = new Intent().putExtra("message", "એક સુંદર સ્ટેટસ");
        activity = Robolectric.buildActivity(ImageShareActivity.class, intent).setup().visible().get();
        // Runs the main-looper tasks queued during setup.
        shadowOf(Looper.getMainLooper()).idle();
    }

    int background() {
        // The cast assumes the frame's background is a plain ColorDrawable.
        return ((ColorDrawable) activity.findViewById(R.id.frame_main).getBackground()).getColor();
    }

    Intent startedIntent() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void showsTheMessageOnAColourThatTheStripChanges() {
        TextView message = activity.findViewById(R.id.txt_sms);
        assertEquals("એક સુંદર સ્ટેટસ", message.getText().toString());
        // Compared within half a pixel, under the xhdpi configuration set on this test.
        assertEquals(activity.getResources().getDimension(R.dimen.normal_size), message.getTextSize(), 0.5f);
        int[] colors = activity.getResources().getIntArray(R.array.colors);
        int start = background();
        assertTrue(Arrays.stream(colors).anyMatch(color -> color == start));
        // Picks a swatch that differs from the current colour. Index 1 is used, or 2 when the
        // start colour is colors[1], so the click must visibly change the background.
        int other = start == colors[1] ? 2 : 1;
        RecyclerView strip = activity.findViewById(R.id.rcl_color);
        strip.findViewHolderForAdapterPosition(other).itemView.performClick();
        assertEquals(colors[other], background());
        assertTrue(((ViewGroup) activity.findViewById(R.id.ad_view_container)).getChildAt(0) instanceof AdView);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void saveWritesAJpegToThePickedDocument() throws Exception {
        activity.findViewById(R.id.rl_save).performClick();
        Intent picker = startedIntent();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("image/jpeg", picker.getType());
        assertTrue(picker.getStringExtra(Intent.EXTRA_TITLE).matches("ST_\\d+\\.jpg"));
        File picked = File.createTempFile("picked", ".jpg");
        // Feeds the picker a result as if the user had chosen the temp file, so the activity
        // writes its image to that URI.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        byte[] jpeg = Files.readAllBytes(picked.toPath());
        // A JPEG file starts with the bytes FF D8, so checking only the first two bytes is enough
        // to recognise the format.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(jpeg, 2));

        assertEquals("Successfully saved to Gallery.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheImageThroughTheFileProvider() {
        activity.findViewById(R.id.rl_share).performClick();
        Intent chooser = startedIntent();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.cydania.gujaratistatus", image.getAuthority());
        String name = image.getLastPathSegment();
        assertTrue(name.matches("ST_\\d+\\.jpg"));
        // The shared file is expected under files/Gujarati Status, with the same name as the URI's
        // last segment.
        File file = new File(activity.getFilesDir(), "Gujarati Status/" + name);
        assertNotEquals(0, file.length());
    }
}
