/*
 * Shows one full-size photo, or a video placeholder, as a pager page, taking a file name and a
 * local flag from its arguments. onCreateView builds the full path and picks a local or remote
 * loader. onResume rebuilds the zoom attacher and calls loadImage, which either shows a video icon
 * that opens the player on tap, or loads the image with progress and then enables a long-press
 * context menu. That menu either copies the loader's file into the save directory or opens a share
 * grid that hands the same file to a share helper. onPause releases the attacher, and onStop tells
 * the loader to drop this URL.
 */
package com.quasavo.gallerymanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.quasavo.cache.BaseImageLoader;
import com.quasavo.cache.LocalBigImageLoader;
import com.quasavo.cache.RemoteBigImageLoader;
import com.quasavo.cache.StoragePaths;
import com.quasavo.pocketdrone.R;
import com.quasavo.share.IntentShare;
import com.quasavo.share.MenuAdapter;
import com.quasavo.share.QQShare;
import com.quasavo.share.WeChatShare;
import com.quasavo.util.CommonUtil;
import com.quasavo.widget.LocalVideoPlayerActivity;
import com.quasavo.widget.NumberCircleProgressBar;
import com.dalrorio.camera.CameraClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Big image show viewer
 */
public class BigImageFragment extends Fragment {

    /**
     * Receives the loaded bitmap and carries the zoom attacher; it is also the view the context
     * menu is registered on.
     */
    private ImageView photoView;
    private TextView hintView;

    /**
     * Stays hidden until the first progress callback, and is hidden again once the load ends.
     */
    private NumberCircleProgressBar progressBar;

    /**
     * Full path or URL built in onCreateView from the arguments; it is the key passed to the
     * loader's load, getFile and onDelete.
     */
    private String imageUrl;
    /**
     * Local or remote loader, chosen by the local flag; its cache directory is set in onCreateView
     * before any load starts.
     */
    private BaseImageLoader imageLoader;

    /**
     * Recreated in onResume() and released and set to null in onPause(), so callbacks check it
     * for null.
     */
    private PhotoViewAttacher photoAttacher;

    /**
     * Chooses the path prefix, the loader type and the context menu resource.
     */
    private boolean localImage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_big_image, container, false);
        photoView = (ImageView) rootView.findViewById(R.id.show_photo);
        photoAttacher = new PhotoViewAttacher(photoView);
        hintView = (TextView) rootView.findViewById(R.id.download_hint);
        progressBar = (NumberCircleProgressBar) rootView.findViewById(R.id.circle_progressbar);

        // The pager passes the bare file name under photoname; a missing name is rejected just
        // below.
        String photoName = getArguments().getString("photoname");
        localImage = getArguments().getBoolean("local");

        if (photoName == null) {
            throw new NullPointerException("BigImageFragment must have a imgUrl");
        }
        // Example: with local false and a name ending in jpg, the URL is the image prefix plus the
        // name; a remote name ending in anything but JPG, jpg, PNG or png gets the video prefix
        // instead.
        if (localImage) {
            imageUrl = StoragePaths.getSaveDirectory() + photoName;
        } else if (!isVideo(photoName)) {
            imageUrl = CameraClient.IMAGE_URL_PREFIX + photoName;
        } else {
            imageUrl = CameraClient.VIDEO_URL_PREFIX +photoName;
        }

        if (localImage) {
            imageLoader = new LocalBigImageLoader(getActivity());
        } else {
            imageLoader = new RemoteBigImageLoader(getActivity());
        }
        // Set here, right after construction, so the first load in onResume already has a cache
        // location.
        imageLoader.setCacheDir(StoragePaths.getCacheDirectory());
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The pager keeps the neighbouring pages added too: only the page on screen takes the item.
        if (!getUserVisibleHint()) {
            return false;
        }
        // Download copies the cached file into the save directory; share branches on CommonUtil's
        // network check before showing the dialog.
        switch(item.getItemId()) {
            case R.id.action_download:
                savePhoto(imageUrl);
                break;
            case R.id.action_share:
                if (CommonUtil.isNoInternet(getActivity())) {
                    showShareDialog();
                } else {
                    CommonUtil.showToast(getActivity(), R.string.no_internet);
                }
                break;
        }

        // Returns true for every item of this page, including ones not handled here.
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The resource is picked by the local flag; the menu can only open after a successful load
        // registers photoView for it.
        if (localImage) {
            getActivity().getMenuInflater().inflate(R.menu.local_big_image_action, menu);
        } else {
            getActivity().getMenuInflater().inflate(R.menu.big_image_action, menu);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh attacher is needed because onPause() released and cleared the previous one; the
        // one made with the view is released here.
        if (photoAttacher != null) {
            photoAttacher.cleanup();
        }
        photoAttacher = new PhotoViewAttacher(photoView);
        loadImage();
    }

    /**
     * Releasing here pairs with the rebuild in onResume; until then photoAttacher is null, which
     * the load callbacks check before using it.
     */
    @Override
    public void onPause() {
        super.onPause();
        photoAttacher.cleanup();
        photoAttacher = null;
    }

    /**
     * Lets the loader discard what it holds for this URL, and removes the context menu
     * registration made after a successful load.
     */
    @Override
    public void onStop() {
        super.onStop();
        imageLoader.onDelete(imageUrl);
        unregisterForContextMenu(photoView);
    }

    private void loadImage() {
        // The hint shows first so the page is not blank; the progress bar or the result replaces
        // it.
        hintView.setVisibility(View.VISIBLE);
        if (imageUrl == null) {
            Log.i("BigImageFragment", "no image url,setup view have problem");
            return;
        }
        // isVideo looks only at the suffix of the full path, so video entries never reach the
        // loader and get a fixed icon instead.
        if (isVideo(imageUrl)) {
            hintView.setVisibility(View.INVISIBLE);
            photoView.setImageResource(R.drawable.img_video_2);
            if (photoAttacher != null) {
                Log.i("BigImageFragment", "UI update");
                photoAttacher.update();
                // Video pages have no context menu, so save and share are not offered for them.
                unregisterForContextMenu(photoView);
            }
            // A tap opens the player activity, with the full path as data and a video wildcard
            // type.
            photoAttacher
                    .setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                        @Override
                        public void onViewTap(View view,
                                               float x, float y) {
                            // The tap can arrive after the fragment has detached; without an
                            // activity there is nothing to start the player from.
                            if (getActivity() == null)
                                return;
                            Intent intent = new Intent(
                                    Intent.ACTION_VIEW);
                            intent.setClass(getActivity(),
                                    LocalVideoPlayerActivity.class);
                            intent.setDataAndType(
                                    Uri.parse(imageUrl),
                                    "video/*");
                            BigImageFragment.this.startActivity(intent);
                        }
                    });
            return;
        }

        // Progress callbacks drive the bar until onLoaded delivers either a bitmap or null on
        // failure.
        imageLoader.load(imageUrl, true, new BaseImageLoader.LoadListener() {
            @Override
            public void onProgress(int progress) {
                // Only the first progress call swaps the hint for the bar; later calls just set
                // the value.
                if (progressBar.getVisibility() == View.INVISIBLE) {
                    progressBar.setVisibility(View.VISIBLE);
                    hintView.setVisibility(View.INVISIBLE);
                }
                progressBar.setProgress(progress);
            }

            @Override
            public void onLoaded(Bitmap bitmap, String url) {
                if (bitmap != null) {
                    photoView.setImageBitmap(bitmap);
                    hintView.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                    // The attacher is null if the page paused during the load; the long-press menu
                    // is then not set up for that load.
                    if (photoAttacher != null) {
                        photoAttacher.update();
                        // Long press opens the context menu directly and returns true to consume
                        // the event.
                        photoAttacher.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                if (getActivity() != null) {
                                    getActivity().openContextMenu(photoView);
                                }
                                return true;
                            }
                        });
                        // Registered only after a bitmap arrives, so a failed load leaves no save
                        // or share menu.
                        registerForContextMenu(photoView);
                    }
                } else {
                    // A null bitmap means the load failed; the hint switches to the failure text.
                    hintView.setText(R.string.loading_failed);
                    hintView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Copies the loader's file for the URL to the save directory plus the original photo name,
     * then asks the media scanner to index the copy.
     */
    private void savePhoto(String imageUrl) {
        if (getActivity() == null) {
            return;
        }
        File oldFile = imageLoader.getFile(imageUrl);
        // Null means the loader has no file for this URL, so there is nothing to copy.
        if (oldFile == null) {
            CommonUtil.showToast(getActivity(), R.string.operation_failure);
            return;
        }

        CommonUtil.ensureDir(StoragePaths.getSaveDirectory());
        // The name comes from the arguments, not the URL, so a remote image keeps its camera file
        // name without any prefix.
        String newFilePath = StoragePaths.getSaveDirectory() + getArguments().getString("photoname");

        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(oldFile);
            fos = new FileOutputStream(newFilePath);

            // Copies in 51200-byte chunks; read returns -1 at end of file, and the last chunk may
            // be shorter, so only count bytes are written each time.
            int BUFFER_SIZE = 50 * 1024;
            byte[] buffer = new byte[BUFFER_SIZE];
            int count;
            while ((count = fis.read(buffer, 0, BUFFER_SIZE)) != -1) {
                fos.write(buffer, 0, count);
            }
            // Scans only the new path, with no MIME type and no completion callback.
            MediaScannerConnection.scanFile(getActivity(), new String[]{newFilePath}, null,
                    null);

            CommonUtil.showToast(getActivity(), R.string.operate_completed);
        } catch (FileNotFoundException e) {
            Log.e("BigImageFragment", "FileNotFoundException:" + e.getMessage());
            CommonUtil.showToast(getActivity(), R.string.operation_failure);
        } catch (IOException e) {
            Log.e("BigImageFragment", "IOException:" + e.getMessage());
            CommonUtil.showToast(getActivity(), R.string.operation_failure);
        } finally {
            // Each stream closes in its own try, so a failure closing one still lets the other
            // close.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Treats any name not ending in exactly JPG, jpg, PNG or png as video; for example photo.Jpg
     * counts as video because mixed case is not matched.
     */
    private boolean isVideo(String imageUrl) {
        if (imageUrl.endsWith("JPG")
                || imageUrl.endsWith("jpg") || imageUrl.endsWith("PNG")
                || imageUrl.endsWith("png"))
            return false;
        return true;
    }

    /**
     * Builds a three-column grid from a share menu resource and shows it in a dialog whose only
     * button is cancel.
     */
    private void showShareDialog() {
        if (getActivity() == null) {
            return;
        }
        GridView shareGridView = new GridView(getActivity());
        shareGridView.setNumColumns(3);
        // Converts dp to pixels with the screen density: at density 2.0, padding and horizontal
        // spacing are 20 px and vertical spacing is 30 px.
        float scale = getResources()
                .getDisplayMetrics().density;
        int globalPadding = (int) ((float) 10 * scale);
        shareGridView.setHorizontalSpacing(globalPadding);
        shareGridView.setVerticalSpacing((int) ((float) 15 * scale));
        shareGridView.setPadding(globalPadding, globalPadding,
                globalPadding, globalPadding);

        // This popup is never shown; it only serves to inflate the menu items that the grid
        // adapter displays.
        PopupMenu popupMenu = new PopupMenu(getActivity(), hintView);
        int menuId;
        // The share menu resource depends on CommonUtil's locale check.
        if (CommonUtil.isChinaLocale(getActivity())) {
            menuId = R.menu.share_menu_cn;
        } else {
            menuId = R.menu.share_menu_overseas;
        }
        popupMenu.inflate(menuId);
        MenuAdapter shareAdapter = new MenuAdapter(getActivity(),
                popupMenu.getMenu());
        shareGridView.setAdapter(shareAdapter);
        shareGridView.setOnItemClickListener(shareItemListener);

        new AlertDialog.Builder(getActivity())
                .setView(shareGridView)
                .setNegativeButton(
                        android.R.string.cancel,
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create().show();
    }

    /**
     * Branches on the clicked item's id against the share menu ids, and hands this page's file
     * from the loader to the matching helper.
     */
    private AdapterView.OnItemClickListener shareItemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            if (getActivity() == null)
                return;

            File shareFile = imageLoader.getFile(imageUrl);
            // The first three ids share through an intent aimed at the named app package; the rest
            // use their own helper classes with the file's absolute path.
            if (id == R.id.menu_facebook) {
                IntentShare.shareImage(getActivity(), "com.facebook.katana",
                        shareFile);
            } else if (id == R.id.menu_instagram) {
                IntentShare.shareImage(getActivity(), "com.instagram.android",
                        shareFile);
            } else if (id == R.id.menu_twitter) {
                IntentShare.shareImage(getActivity(), "com.twitter.android",
                        shareFile);
            } else if (id == R.id.menu_qq) {
                QQShare qqShare = new QQShare(getActivity());
                qqShare.shareImage(getString(R.string.share_desc), shareFile.getAbsolutePath());
            } else if (id == R.id.menu_qzone) {
                QQShare qqShare = new QQShare(getActivity());
                qqShare.shareToQzone(getString(R.string.share_desc), shareFile.getAbsolutePath());
            } else if (id == R.id.menu_wechat) {
                WeChatShare weChatShare = new WeChatShare(getActivity());
                weChatShare.shareSession(shareFile.getAbsolutePath());
            } else if (id == R.id.menu_wetimeline) {
                WeChatShare weChatShare = new WeChatShare(getActivity());
                weChatShare.shareTimeline(shareFile.getAbsolutePath());
            }
        }
    };

}
