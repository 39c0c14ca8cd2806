/*
 * Checks LocalGallery against files written straight into the save directory. It covers listing,
 * opening a photo in ImageActivity in local mode, playing a video, and deleting through the action
 * mode. It also checks that the download button only toasts when no drone Wi-Fi was joined. No
 * drone is started here, and the waits and toast reads come from GalleryTest.
 */
package com.quasavo.gallerymanager;

import static com.quasavo.gallerymanager.GalleryTest.actionMode;
import static com.quasavo.gallerymanager.GalleryTest.await;
import static com.quasavo.gallerymanager.GalleryTest.toast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.quasavo.cache.StoragePaths;
import com.quasavo.pocketdrone.R;
import com.quasavo.widget.LocalVideoPlayerActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalGalleryTest {

    @Test
    public void localGalleryListsOpensAndDeletesSavedFilesAndSendsNoTrustedWifiBack() throws Exception {
        File dir = new File(StoragePaths.getSaveDirectory());
        // The directory is created here, since the files are written before any gallery exists.
        dir.mkdirs();
        Files.write(new File(dir, "a.JPG").toPath(), new byte[]{1});
        Files.write(new File(dir, "b.MOV").toPath(), new byte[]{2});
        LocalGallery gallery = Robolectric.buildActivity(LocalGallery.class).setup().get();
        GridView grid = gallery.findViewById(R.id.gridView);
        // The test does not fix the order of the two files, so it finds the photo's position
        // first; the movie sits at the other position.
        int photo = "a.JPG".equals(grid.getItemAtPosition(0)) ? 0 : 1;
        assertEquals(2, grid.getCount());

        grid.performItemClick(grid.getChildAt(photo), photo, photo);
        Intent image = shadowOf(gallery).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), image.getComponent().getClassName());
        // The viewer gets mode "local" and the photo's grid position.
        assertEquals("local", image.getStringExtra("mode"));
        assertEquals(photo, image.getIntExtra("position", -1));
        grid.performItemClick(grid.getChildAt(1 - photo), 1 - photo, 1 - photo);
        Intent video = shadowOf(gallery).getNextStartedActivity();
        assertEquals(LocalVideoPlayerActivity.class.getName(), video.getComponent().getClassName());
        // The expected path joins the directory and the name with no separator, so
        // getSaveDirectory() must end with one.
        assertEquals(StoragePaths.getSaveDirectory() + "b.MOV", video.getDataString());

        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(photo), photo, photo);
        actionMode(gallery).getMenu().performIdentifierAction(R.id.action_delete, 0);
        await(() -> grid.getCount() == 1);
        // One photo deleted and none failed fill delete_result with "1" and "0".
        assertEquals(gallery.getString(R.string.delete_result, "1", "0"), toast());
        assertArrayEquals(new String[]{"b.MOV"}, dir.list());
        assertNull(actionMode(gallery));

        // After both files are gone, a new LocalGallery opens on an empty directory and shows the
        // download button.
        new File(dir, "b.MOV").delete();
        gallery = Robolectric.buildActivity(LocalGallery.class).setup().get();
        View download = gallery.findViewById(R.id.download_button);
        assertEquals(View.VISIBLE, download.getVisibility());
        // No drone Wi-Fi was joined in this test, so the click only toasts connection_invalid and
        // starts no activity.
        download.performClick();
        assertEquals(gallery.getString(R.string.connection_invalid), toast());
        assertNull(shadowOf(gallery).getNextStartedActivity());
    }
}
