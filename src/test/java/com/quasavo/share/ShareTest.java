/*
 * Drives the share menu of a saved photo's viewer. It writes a JPEG into the save directory, opens
 * ImageActivity on it in local mode, waits until the bitmap is shown, selects the share action and
 * reads the grid of the dialog that appears. Under the zh-rCN locale the grid must hold four
 * entries, and the WeChat and QQ paths must each end in the share_ok toast. Under the default
 * locale it must hold three, and the Facebook entry must produce a send intent.
 */
package com.quasavo.share;

import static com.quasavo.gallerymanager.GalleryTest.await;
import static com.quasavo.gallerymanager.GalleryTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.Window;
import android.widget.GridView;
import android.widget.ImageView;

import com.quasavo.cache.StoragePaths;
import com.quasavo.gallerymanager.ImageActivity;
import com.quasavo.pocketdrone.R;
import com.quasavo.pocketdrone.wxapi.WXEntryActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private final File photo = new File(StoragePaths.getSaveDirectory(), "p.JPG");
    private ImageActivity viewer;

    /** The share grid of a saved photo's viewer. */
    private GridView shareMenu() throws Exception {
        // FileOutputStream fails if the folder is missing, so the save directory is created first.
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 320 by 240 bitmap compressed as JPEG at quality 90 gives the viewer a real,
            // decodable image file.
            Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Intent open = new Intent().putExtra("image_address", new String[]{photo.getName()}).putExtra("mode", "local");
        viewer = Robolectric.buildActivity(ImageActivity.class, open).setup().get();
        ImageView shown = viewer.findViewById(R.id.show_photo);
        // The share action is selected only once the image view holds a BitmapDrawable, that is,
        // after the photo has been decoded and shown.
        await(() -> shown.getDrawable() instanceof BitmapDrawable);
        viewer.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(R.id.action_share));
        // The latest alert dialog is the one the share action just opened, and its custom view is
        // the share grid.
        return (GridView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    }

    /**
     * Clicks every position whose item id equals id. The null view still passes the position and
     * id to the grid's click listener. An id that no entry has clicks nothing.
     */
    private static void choose(GridView menu, int id) {
        for (int i = 0; i < menu.getCount(); i++) {
            if (menu.getItemIdAtPosition(i) == id) {
                menu.performItemClick(null, i, id);
            }
        }
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void chinaMenuSharesThroughWeChatAndQq() throws Exception {
        GridView menu = shareMenu();
        assertEquals(4, menu.getCount());
        choose(menu, R.id.menu_wechat);
        // The WeChat send starts an activity carrying the result. The test waits until that start
        // is queued, then takes the intent and builds WXEntryActivity from it.
        await(() -> shadowOf(viewer).peekNextStartedActivity() != null);
        Intent answer = shadowOf(viewer).getNextStartedActivity();
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get();
        // Reading the result must show share_ok and make WXEntryActivity finish itself.
        assertEquals(entry.getString(R.string.share_ok), ShadowToast.getTextOfLatestToast());
        assertTrue(entry.isFinishing());

        choose(menu, R.id.menu_qq);
        // The QQ entry's result must be the share_ok toast, read through GalleryTest's toast
        // helper.
        assertEquals(viewer.getString(R.string.share_ok), toast());
    }

    @Test
    public void overseasMenuHandsTheImageToTheChosenApp() throws Exception {
        GridView menu = shareMenu();
        assertEquals(3, menu.getCount());
        // Facebook must get an ACTION_SEND addressed to com.facebook.katana, with the photo's file
        // URI as the stream.
        choose(menu, R.id.menu_facebook);
        Intent send = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.facebook.katana", send.getPackage());
        assertEquals(Uri.fromFile(photo), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
