/*
 * Drives the remote gallery, the photo viewer and the local gallery against a DroneStandIn that
 * starts each test holding two photos and one movie. Setup reports external storage as mounted,
 * because downloads are written under StoragePaths.getSaveDirectory(). Teardown resets camera 100
 * and then stops the drone. The helpers await, toast and actionMode are public static, so
 * LocalGalleryTest imports them. await pumps the main looper, so results posted from background
 * work get to run. Grid items are file names: the movie first, then the photos from newest to
 * oldest.
 */
package com.quasavo.gallerymanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ActionMode;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrorio.camera.CameraClient;
import com.dalrorio.camera.CameraFactory;
import com.quasavo.cache.RemoteThumbnailLoader;
import com.quasavo.cache.StoragePaths;
import com.quasavo.pocketdrone.R;
import com.quasavo.widget.RemoteVideoPlayerActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.drone.DroneStandIn;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    private DroneStandIn drone;
    private String older;
    private String newer;
    private String movie;

    @Before
    public void startDrone() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        drone = new DroneStandIn(Files.createTempDirectory("drone").toFile());
        // Port 0 picks a free port, so the address is taken from the drone after start.
        drone.start("127.0.8.1", 0);
        System.setProperty("drone.address", drone.address());
        // The two photos are taken in this order, so the grid is expected to list newer before
        // older.
        older = drone.takePhoto();
        newer = drone.takePhoto();
        // Starting and stopping one recording leaves a single movie, whose name is read from the
        // movies directory.
        drone.record(true);
        drone.record(false);
        movie = drone.movies().list()[0];
    }

    @After
    public void stopDrone() {
        CameraFactory.getCamera(100).reset();
        drone.stop();
    }

    /**
     * Polls done up to 1000 times. Each round sleeps 10 ms of real time and then runs every due
     * main-looper task, so the wait lasts at most about 10 s. The sleep gives the drone's threads
     * time to work, and the idle lets their posted callbacks run. The final assert fails the test
     * if done still does not hold.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The text of the latest toast, plain or styled. */
    public static String toast() {
        // Returns null when no toast was shown. A toast without a custom view yields its plain
        // text; otherwise the text is read from the my_toast_text view of its layout.
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : toast.getView() == null ? ShadowToast.getTextOfLatestToast()
                : ((TextView) toast.getView().findViewById(R.id.my_toast_text)).getText().toString();
    }

    /** The action mode that a long press started. */
    public static ActionMode actionMode(Activity activity) {
        // Reads the decor view's private mPrimaryActionMode field by reflection. The tests take
        // null here to mean that an operation has finished the action mode.
        return ReflectionHelpers.getField(activity.getWindow().getDecorView(), "mPrimaryActionMode");
    }

    /**
     * Copies the grid's adapter items in order. The cast holds because the gallery's items are
     * file names.
     */
    private static String[] items(GridView grid) {
        String[] items = new String[grid.getCount()];
        for (int i = 0; i < items.length; i++) {
            items[i] = (String) grid.getItemAtPosition(i);
        }
        return items;
    }

    @Test
    public void remoteGalleryListsDownloadsDeletesRecoversAndPlays() throws Exception {
        // setup() runs create, start and resume, so the gallery begins loading the drone's list at
        // once.
        Gallery gallery = Robolectric.buildActivity(Gallery.class).setup().get();
        GridView grid = gallery.findViewById(R.id.gridView);
        // The test treats the grid turning visible as the end of the first load.
        await(() -> grid.getVisibility() == View.VISIBLE);
        assertEquals(2, drone.mode);
        assertArrayEquals(new String[]{movie, newer, older}, items(grid));
        // Position 1 is the newer photo. Its thumbnail counts as loaded once a TransitionDrawable
        // is set.
        ImageView thumbnail = grid.getChildAt(1).findViewById(R.id.item_image);
        await(() -> thumbnail.getDrawable() instanceof TransitionDrawable);

        // download the newer photo, then delete it
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(1), 1, 1);
        // The long press opens an action mode with the pressed item selected. Its menu items act
        // on that selection.
        ActionMode actions = actionMode(gallery);
        actions.getMenu().performIdentifierAction(R.id.action_download, 0);
        File saved = new File(StoragePaths.getSaveDirectory(), newer);
        await(() -> gallery.getString(R.string.operate_completed).equals(toast()));
        // The saved copy must match the drone's file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(drone.photos(), newer).toPath()), Files.readAllBytes(saved.toPath()));
        // Deleting through the same action mode removes the photo from the drone, shrinks the grid
        // to 2 items and ends the action mode.
        actions.getMenu().performIdentifierAction(R.id.action_delete, 0);
        await(() -> grid.getCount() == 2);
        assertNull(actionMode(gallery));
        assertArrayEquals(new String[]{older}, drone.photos().list());
        assertArrayEquals(new String[]{movie, older}, items(grid));

        // recover a video that a power loss left damaged
        drone.damaged.add(movie);
        // With the movie marked damaged, a long press on it fills the gallery's private dialog
        // field. That dialog's recover button is pressed next.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        ReflectionHelpers.<android.app.Dialog>getField(gallery, "dialog").findViewById(R.id.btn_recover).performClick();
        await(() -> gallery.getString(R.string.recover_successful).equals(toast()));

        // A plain click on the movie starts RemoteVideoPlayerActivity with VIDEO_URL_PREFIX
        // followed by the file name as its data.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent play = shadowOf(gallery).getNextStartedActivity();
        assertEquals(RemoteVideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(CameraClient.VIDEO_URL_PREFIX + movie, play.getDataString());
    }

    @Test
    public void leavingDuringADeleteKeepsTheGalleryRunning() throws Exception {
        // The controller is kept so the test can pause and resume the gallery in the middle of an
        // operation.
        ActivityController<Gallery> controller = Robolectric.buildActivity(Gallery.class).setup();
        Gallery gallery = controller.get();
        GridView grid = gallery.findViewById(R.id.gridView);
        await(() -> grid.getVisibility() == View.VISIBLE);
        // Long-pressing position 1 and then checking position 2 selects both photos for the
        // delete.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(1), 1, 1);
        grid.setItemChecked(2, true);
        actionMode(gallery).getMenu().performIdentifierAction(R.id.action_delete, 0);
        // The gallery is paused while the delete is still running.
        controller.pause();
        // the photos the drone still holds are the failed deletes
        await(() -> gallery.getString(R.string.delete_result, "2", String.valueOf(drone.photos().list().length)).equals(toast()));
        controller.resume();
        // After resume the grid must reload to the movie plus whatever photos remain on the drone.
        await(() -> grid.getVisibility() == View.VISIBLE && grid.getCount() == 1 + drone.photos().list().length);

        // back while a download runs: the reload on resume clears the grid
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(1), 1, 1);
        // Position 0 is the movie, so the download covers two selected items.
        grid.setItemChecked(0, true);
        actionMode(gallery).getMenu().performIdentifierAction(R.id.action_download, 0);
        // Pausing and resuming at once triggers a reload while the download runs. The wait below
        // shows the download still reports completion.
        controller.pause().resume();
        await(() -> gallery.getString(R.string.operate_completed).equals(toast()));
    }

    @Test
    public void thumbnailLoaderShowsOneUrlInTwoViewsAndClearsARecycledView() throws Exception {
        Gallery activity = Robolectric.buildActivity(Gallery.class).setup().get();
        // Built directly on the activity, so the only views it fills are the two made here.
        RemoteThumbnailLoader loader = new RemoteThumbnailLoader(activity);
        String url = CameraClient.IMAGE_URL_PREFIX + older + "?custom=1&cmd=4001";
        ImageView first = new ImageView(activity);
        ImageView second = new ImageView(activity);
        first.setTag(1000);
        second.setTag(1001);
        // Two requests for the same URL go into two views. Both must end up showing the picture,
        // not just the later one.
        loader.display(url, first, false);
        loader.display(url, second, false);
        // A collection runs while both loads are pending, and both views must still be filled
        // afterwards.
        System.gc();
        await(() -> first.getDrawable() instanceof TransitionDrawable && second.getDrawable() instanceof TransitionDrawable);

        // cached-only, for a picture not in memory
        loader.display(CameraClient.IMAGE_URL_PREFIX + newer + "?custom=1&cmd=4001", first, true);
        // first already held a TransitionDrawable from the load above. This therefore shows that
        // the cached-only call replaced the old picture rather than leaving it.
        assertFalse(first.getDrawable() instanceof TransitionDrawable);
    }

    /**
     * Returns the photo view of the page whose left edge sits at the pager's scroll position,
     * which is the page on screen. Returns null while no child is laid out there.
     */
    private static ImageView photo(ImageActivity activity) {
        ViewPager pager = activity.findViewById(R.id.image_pager);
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
        Gallery gallery = Robolectric.buildActivity(Gallery.class).setup().get();
        GridView grid = gallery.findViewById(R.id.gridView);
        await(() -> grid.getVisibility() == View.VISIBLE);
        // Clicking the newer photo at position 1 starts an activity. Its intent is then used to
        // build the ImageActivity.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent open = shadowOf(gallery).getNextStartedActivity();

        ImageActivity viewer = Robolectric.buildActivity(ImageActivity.class, open).setup().get();
        await(() -> photo(viewer).getDrawable() instanceof BitmapDrawable);
        // The photo must be decoded at 640 pixels wide.
        assertEquals(640, ((BitmapDrawable) photo(viewer).getDrawable()).getBitmap().getWidth());

        ViewPager pager = viewer.findViewById(R.id.image_pager);
        // Pages follow the grid's order, so page 2 is the older photo.
        pager.setCurrentItem(2);
        await(() -> photo(viewer) != null && photo(viewer).getDrawable() instanceof BitmapDrawable);
        // The download is fired as a context-menu item. Its toast already exists when this call
        // returns, so no wait is needed.
        viewer.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(R.id.action_download));
        assertEquals(viewer.getString(R.string.operate_completed), toast());
        // The save directory holds only the older photo, so only the page on screen was saved.
        assertArrayEquals(new String[]{older}, new File(StoragePaths.getSaveDirectory()).list());
        assertArrayEquals(Files.readAllBytes(new File(drone.photos(), older).toPath()),
                Files.readAllBytes(new File(StoragePaths.getSaveDirectory(), older).toPath()));

        // A new LocalGallery lists that saved file first.
        LocalGallery local = Robolectric.buildActivity(LocalGallery.class).setup().get();
        assertEquals(older, ((GridView) local.findViewById(R.id.gridView)).getItemAtPosition(0));
    }
}
