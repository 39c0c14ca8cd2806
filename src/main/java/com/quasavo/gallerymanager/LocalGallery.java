/*
 * Grid of the photos and videos found in the save directory. A button and a menu item switch to
 * the remote gallery, but only on a trusted Wi-Fi network. Tapping an image opens ImageActivity in
 * local mode over the whole name list, while tapping a video starts the player directly. A long
 * press or the select menu starts an action mode that turns the grid to multiple choice and
 * removes the item listeners until the mode ends. Deleting in that mode runs DeleteFilesTask,
 * whose result handler calls loadFiles to rebuild the adapter from disk.
 */
package com.quasavo.gallerymanager;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.quasavo.cache.StoragePaths;
import com.quasavo.pocketdrone.BaseWifiActivity;
import com.quasavo.pocketdrone.R;
import com.quasavo.util.CommonUtil;
import com.quasavo.widget.LocalVideoPlayerActivity;
import com.dalrorio.camera.CameraClient;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

public class LocalGallery extends BaseWifiActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private TextView noPictureHint;
    private Button downloadButton;
    private GridView gridView;
    /**
     * Names from the last directory scan, passed to GalleryAdapter in the same order, so a grid
     * position indexes this array when ImageActivity is opened.
     */
    private String[] fileNames;
    /**
     * -1 means no item is pending; a long press sets it so the new action mode starts with that
     * item checked, and ending the mode resets it.
     */
    private int selectedPosition = -1;

    private ActionMode.Callback actionModeCallback  = new ActionMode.Callback() {

        TextView selectionText;

        // The sparse array can keep positions that were unchecked again with the value false, so
        // only true entries are collected.
        private ArrayList<String> getCheckedItems() {
            SparseBooleanArray checkedItemPositions = gridView.getCheckedItemPositions();
            ArrayList<String> fileNamesList = new ArrayList<String>();
            for (int i = 0; i < checkedItemPositions.size(); i++) {
                int position = checkedItemPositions.keyAt(i);
                if (checkedItemPositions.valueAt(i)) {
                    fileNamesList.add((String) gridView.getItemAtPosition(position));
                }
            }
            return fileNamesList;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Ignores clicks while the grid is hidden, which is the case when no files were found.
            if (gridView.getVisibility() != View.VISIBLE) {
                return false;
            }
            if (item.getItemId() == R.id.action_delete) {
                ArrayList<String> fileNamesList = getCheckedItems();
                if (fileNamesList.size() == 0) {
                    Toast.makeText(getApplicationContext(), R.string.action_noselection, Toast.LENGTH_SHORT).show();
                    return true;
                }

                // The list travels as the single varargs element and is read back as params[0] in
                // deleteFiles.
                new DeleteFilesTask().execute(new ArrayList[]{fileNamesList});
                // The reload after the delete installs a new adapter, so the selection ends here.
                mode.finish();
            }

            return true;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            View customActionBarLayout = LayoutInflater.from(LocalGallery.this).inflate(R.layout.actionbar_select_layout, null);
            selectionText = (TextView) customActionBarLayout.findViewById(R.id.action_text);
            // Fills the title with the checked count at the moment the mode is created.
            selectionText.setText(String.format(getString(R.string.action_selection), String.valueOf(gridView.getCheckedItemCount())));
            mode.setCustomView(customActionBarLayout);
            getMenuInflater().inflate(R.menu.local_gallery_action, menu);

            GalleryAdapter galleryAdapter = (GalleryAdapter) gridView.getAdapter();
            if (galleryAdapter != null) {
                galleryAdapter.setShowCheckBox(true);
            }

            // Multiple choice makes clicks toggle items; the item listeners are removed so a click
            // does not also open the file.
            gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);
            gridView.setOnItemClickListener(null);
            gridView.setOnItemLongClickListener(null);

            // This only works because multiple-choice mode was enabled just above.
            if (selectedPosition != -1) {
                gridView.setItemChecked(selectedPosition, true);
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Every item is unchecked before choice mode returns to none, then the normal tap and
            // long-press listeners are restored.
            setAllChecked(false);
            GalleryAdapter galleryAdapter = (GalleryAdapter) gridView.getAdapter();
            if (galleryAdapter != null) {
                galleryAdapter.setShowCheckBox(false);
            }
            gridView.setChoiceMode(GridView.CHOICE_MODE_NONE);
            gridView.setOnItemClickListener(LocalGallery.this);
            gridView.setOnItemLongClickListener(LocalGallery.this);
            selectedPosition = -1;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }
    };

    /**
     * doInBackground deletes the files on a worker thread, while onPreExecute and onPostExecute
     * show and dismiss a non-cancelable progress dialog on the UI thread.
     */
    private class DeleteFilesTask extends AsyncTask {

        private int fileCount;
        private ProgressDialog progressDialog;

        protected Integer deleteFiles(ArrayList<String>... params) {
            int failCount = 0;
            ArrayList<String> fileNamesList = params[0];
            // Kept for the result toast shown after the background work ends.
            fileCount = fileNamesList.size();
            for (String fileName: fileNamesList) {
                // File.delete returns false both for a missing file and for a failed delete, and
                // both count as failures; for example, 5 names with 1 missing give fileCount 5 and
                // failCount 1.
                if (!new File(StoragePaths.getSaveDirectory() + fileName).delete()) {
                    failCount++;
                }
            }
            return failCount;
        }

        protected void showResult(Integer failCount) {
            super.onPostExecute(failCount);
            Log.w("LocalGallery", "delete file fail count:" + failCount);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            CommonUtil.showShortToast(LocalGallery.this,
                    getResources().getString(R.string.delete_result, String.valueOf(fileCount), String.valueOf(failCount)));
            // Rebuilds the grid from disk; if nothing is left, the empty hint and the download
            // button show instead.
            loadFiles();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return deleteFiles((ArrayList<String>[])params);
        }

        @Override
        protected void onPostExecute(Object failCount) {
            showResult((Integer)failCount);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(LocalGallery.this,
                    "", getResources().getString(R.string.loading), true, false);
        }
    }

    /**
     * Walks every adapter position; a null adapter, which loadFiles leaves behind when no files
     * are found, means there is nothing to change.
     */
    private void setAllChecked(boolean checked) {
        ListAdapter listAdapter = gridView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int count = listAdapter.getCount();
        for (int i = 0; i < count; i++) {
            gridView.setItemChecked(i, checked);
        }
    }

    /**
     * Switches only when the current SSID passes CommonUtil.isTrustedSsid; on success this
     * activity finishes, so it is not left on the back stack.
     */
    private void goToRemote() {
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String currentSsid = wifiInfo.getSSID();
        if (!CommonUtil.isTrustedSsid(LocalGallery.this, currentSsid)) {
            CommonUtil.showToast(LocalGallery.this, R.string.connection_invalid);
            return;
        }
        startActivity(new Intent(LocalGallery.this, Gallery.class));
        finish();
    }

    private void loadFiles() {
        // Cleared first, so no stale list stays in the grid when the directory turns out empty.
        gridView.setAdapter(null);
        File saveDirectory = new File(StoragePaths.getSaveDirectory());
        // Keeps only names ending in the camera client's image extension or either of its video
        // extensions.
        FilenameFilter fileNameFilter = new FilenameFilter() {

            @Override
            public boolean accept(File dir, String filename) {
                if(filename == null)
                    return false;
                if(filename.endsWith(CameraClient.IMAGE_EXT)
                        || filename.endsWith(CameraClient.VIDEO_EXT)
                        || filename.endsWith(CameraClient.VIDEO_EXT_ALT)) {
                    return true;
                }
                return false;
            }
        };

        // list returns null if the directory is missing or cannot be read; both that and an empty
        // result show the empty state.
        fileNames = saveDirectory.list(fileNameFilter);
        if(fileNames == null || fileNames.length == 0) {
            Log.i("LocalGallery", "no file found");
            noPictureHint.setVisibility(View.VISIBLE);
            downloadButton.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.INVISIBLE);
            return;
        }

        noPictureHint.setVisibility(View.INVISIBLE);
        downloadButton.setVisibility(View.INVISIBLE);
        gridView.setVisibility(View.VISIBLE);
        GalleryAdapter galleryAdapter = new GalleryAdapter(LocalGallery.this, fileNames, true);
        gridView.setAdapter(galleryAdapter);
    }

    @Override
    public void onClick(View v) {
        if (v.equals(downloadButton)) {
            goToRemote();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_gallery);

        noPictureHint = (TextView) findViewById(R.id.no_picture_hint);
        downloadButton = (Button) findViewById(R.id.download_button);
        downloadButton.setOnClickListener(this);

        gridView = (GridView) findViewById(R.id.gridView);

        gridView.setOnItemClickListener(this);
        gridView.setOnItemLongClickListener(this);
        gridView.setChoiceMode(GridView.CHOICE_MODE_NONE);

        // The initial scan fills the grid, or shows the empty hint with the download button.
        loadFiles();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.local_gallery, menu);
        return true;
    }

    /**
     * Dispatches by extension: images open the pager at this position over all names, and videos
     * go straight to the player.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String fileName = (String) parent.getItemAtPosition(position);
        if(fileName.endsWith(CameraClient.IMAGE_EXT)) {
            Intent intent = new Intent(this, ImageActivity.class);
            intent.putExtra("image_address", fileNames);
            intent.putExtra("position", position);
            intent.putExtra("mode", "local");
            this.startActivity(intent);
        } else if(fileName.endsWith(CameraClient.VIDEO_EXT)
                || fileName.endsWith(CameraClient.VIDEO_EXT_ALT)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            String videoLocalPath = StoragePaths.getDefaultDirectory() + fileName;
            intent.setDataAndType(Uri.parse(videoLocalPath), "video/*");
            intent.setClass(this, LocalVideoPlayerActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Records the pressed item for onCreateActionMode to check, then starts selection; returning
     * true keeps a click from following the long press.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        selectedPosition = position;
        startActionMode(actionModeCallback);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_select) {
            startActionMode(actionModeCallback);
        } else if (item.getItemId() == R.id.action_to_remote) {
            goToRemote();
        } else if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
        }
        // Returns the superclass result for every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }
}
