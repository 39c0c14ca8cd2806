package com.quasavo.gallerymanager;

import static com.quasavo.gallerymanager.GalleryTest.await;
import static com.quasavo.gallerymanager.GalleryTest.toast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v4.d.j;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.ImageView;

import com.dalrorio.camera.CameraFactory;
import com.quasavo.cache.StoragePaths;
import com.quasavo.pocketdrone.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import standin.drone.DroneStandIn;

@RunWith(RobolectricTestRunner.class)
public class ImageActivityTest {
    private DroneStandIn drone;

    @Before
    public void startDrone() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        drone = new DroneStandIn(Files.createTempDirectory("drone").toFile());
        drone.start("127.0.8.1", 0);
        System.setProperty("drone.address", drone.address());
    }

    @After
    public void stopDrone() {
        CameraFactory.getCamera(100).reset();
        drone.stop();
    }

    private static ImageView photo(ImageActivity activity) {
        j pager = activity.findViewById(R.id.image_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.getLeft() == pager.getScrollX()) {
                return page.findViewById(R.id.show_photo);
            }
        }
        return null;
    }

    @Test
    public void photoOpensFullSizeSwipesAndDownloadsTheShownPageIntoTheLocalGallery() throws Exception {
        String older = drone.takePhoto();
        String newer = drone.takePhoto();
        Gallery gallery = Robolectric.buildActivity(Gallery.class).setup().get();
        GridView grid = gallery.findViewById(R.id.gridView);
        await(() -> grid.getVisibility() == View.VISIBLE);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent open = shadowOf(gallery).getNextStartedActivity();

        ImageActivity viewer = Robolectric.buildActivity(ImageActivity.class, open).setup().get();
        await(() -> photo(viewer).getDrawable() instanceof BitmapDrawable);
        assertEquals(640, ((BitmapDrawable) photo(viewer).getDrawable()).getBitmap().getWidth());

        j pager = viewer.findViewById(R.id.image_pager);
        pager.setCurrentItem(1);
        await(() -> photo(viewer) != null && photo(viewer).getDrawable() instanceof BitmapDrawable);
        viewer.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(R.id.action_download));
        assertEquals(viewer.getString(R.string.operate_completed), toast());
        assertArrayEquals(new String[]{older}, new File(StoragePaths.getSaveDirectory()).list());
        assertArrayEquals(Files.readAllBytes(new File(drone.photos(), older).toPath()),
                Files.readAllBytes(new File(StoragePaths.getSaveDirectory(), older).toPath()));

        LocalGallery local = Robolectric.buildActivity(LocalGallery.class).setup().get();
        assertEquals(older, ((GridView) local.findViewById(R.id.gridView)).getItemAtPosition(0));
    }
}
