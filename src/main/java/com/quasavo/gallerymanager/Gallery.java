/*
 * Lists the media files held by a remote camera in a grid, opens images and videos, downloads or
 * deletes selected files, and asks the camera to recover a video. Each onResume gets a fresh
 * controller, attaches itself as the command listener and asks the camera to switch mode. The
 * reply arrives in onResult, which loads the file list when browsing, or finishes the activity
 * when leaving. Long clicks open either an item dialog or a multi-select action mode. The action
 * mode hands the checked paths to DownloadTask, which works in the background and reloads the grid
 * after deletes.
 */
package com.quasavo.gallerymanager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quasavo.cache.BaseThumbnailLoader;
import com.quasavo.cache.StoragePaths;
import com.quasavo.pocketdrone.BaseWifiActivity;
import com.quasavo.pocketdrone.R;
import com.quasavo.util.CommonUtil;
import com.quasavo.widget.RemoteVideoPlayerActivity;
import com.dalrorio.camera.CameraClient;
import com.dalrorio.camera.CameraClient.FileListCallback;
import com.dalrorio.camera.CameraFactory;
import com.dalrorio.camera.CameraFactory.CameraController;
import com.dalrorio.camera.CameraRequest.CommandListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;

/**
 * The activity is also the CommandListener that receives camera replies in onResult; its two item
 * listeners are detached from the grid while the action mode is active.
 */
public class Gallery extends BaseWifiActivity implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, CommandListener {

	private GridView gridView;

	private TextView networkErrorView;

	private Button reloadButton;

	private Button recoverButton;

	private Button selectButton;

	private Dialog dialog;

	/**
	 * Path of the last long-clicked item; the recover button in the item dialog sends it to the
	 * camera.
	 */
	private String selectedPath;

	private boolean recovering;

	/**
	 * Copy of the reversed file list, in the same order as the adapter, so a grid position indexes
	 * it directly when it is passed to ImageActivity.
	 */
	private String[] imageAddresses;

	/**
	 * Replaced in every onResume, then reset and set to null in onPause, so null means the
	 * activity is paused; DownloadTask.onPostExecute relies on that.
	 */
	private CameraController connection;

	/**
	 * -1 means no item; a long click stores its position so that the new action mode starts with
	 * that item checked.
	 */
	private int selectedPosition = -1;

	private Handler handler = new Handler();

	/**
	 * -1 before the first resume, 2 while browsing, 0 once leaving has been requested; onResult
	 * reads it when a command 6 reply arrives.
	 */
	private int mode = -1;

	/**
	 * Last clicked position, passed to setSelection after each reload so the grid returns to the
	 * same place after a viewer closes.
	 */
	private int lastPosition = 0;

	private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
		TextView actionText;

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// While the grid is hidden (loading or error screen) the action buttons do nothing and
			// return false.
			if (gridView.getVisibility() != View.VISIBLE) {
				return false;
			}
			switch (item.getItemId()) {
			case R.id.action_download:
				// A download leaves the action mode open, so the same selection can be used again.
				final ArrayList<String> paths = getCheckedItems();
				if (paths.size() == 0) {
					Toast.makeText(getApplicationContext(),
							R.string.action_noselection,
							Toast.LENGTH_SHORT)
							.show();
					return true;
				}
				new DownloadTask(paths).execute("download");
				return true;
			case R.id.action_delete:
				final ArrayList<String> deletePaths = getCheckedItems();
				if (deletePaths.size() == 0) {
					Toast.makeText(getApplicationContext(),
							R.string.action_noselection, Toast.LENGTH_SHORT)
							.show();
					return true;
				}
				new DownloadTask(deletePaths).execute("delete");
				// The reload after the delete installs a new adapter, so the selection ends here.
				mode.finish();
				return true;
			default:
				return true;
			}

		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			View view = LayoutInflater.from(Gallery.this).inflate(
					R.layout.actionbar_select_layout, null);
			actionText = (TextView) view.findViewById(R.id.action_text);

			// The count is taken once, when the mode starts, from the items checked at that
			// moment.
			actionText
					.setText(String.format(
							getString(R.string.action_selection),
							String.valueOf(gridView.getCheckedItemCount())));
			mode.setCustomView(view);
			getMenuInflater().inflate(R.menu.gallery_action, menu);
			GalleryAdapter adapter = (GalleryAdapter) gridView.getAdapter();
			if (adapter != null) {
				adapter.setShowCheckBox(true);
			}
			// The choice mode must be set before setItemChecked, because the grid ignores
			// setItemChecked while its choice mode is none.
			gridView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			// With the listeners removed, a tap only toggles the item's check instead of also
			// opening a viewer.
			gridView.setOnItemClickListener(null);
			gridView.setOnItemLongClickListener(null);
			if (selectedPosition != -1) {
				gridView.setItemChecked(selectedPosition, true);
			}
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Checks are cleared before the choice mode returns to none, since setItemChecked has
			// no effect afterwards.
			setAllItemsChecked(false);
			GalleryAdapter adapter = (GalleryAdapter) gridView.getAdapter();
			if (adapter != null) {
				adapter.setShowCheckBox(false);
			}
			gridView.setChoiceMode(ListView.CHOICE_MODE_NONE);
			gridView.setOnItemClickListener(Gallery.this);
			gridView.setOnItemLongClickListener(Gallery.this);
			selectedPosition = -1;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return true;
		}

		// The sparse array can keep entries for items that were checked and then unchecked, so
		// only true values count; for example, checking 0 and 3 and then unchecking 3 gives just
		// the path at 0, in key order.
		private ArrayList<String> getCheckedItems() {
			final SparseBooleanArray checkedItems = gridView
					.getCheckedItemPositions();
			final ArrayList<String> checkedPaths = new ArrayList<String>();
			for (int i = 0; i < checkedItems.size(); i++) {
				int position = checkedItems.keyAt(i);
				if (checkedItems.valueAt(i)) {
					String path = (String) gridView.getItemAtPosition(position);
					checkedPaths.add(path);
				}
			}
			return checkedPaths;
		}

	};

	/**
	 * Kept in dialog so that dismissDialog and onDestroy can close it; it cannot be cancelled, so
	 * it stays until the activity goes away.
	 */
	private void showProgressDialog(int message) {
		dialog = ProgressDialog.show(this, null, getResources()
				.getText(message), false, false);
	}

	/**
	 * Does nothing when the grid has no adapter, for example while the list is loading.
	 */
	private void setAllItemsChecked(boolean checked) {
		ListAdapter adapter = gridView.getAdapter();
		if (adapter == null) {
			return;
		}
		int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			gridView.setItemChecked(i, checked);
		}
	}

	/**
	 * The camera's answer comes back through onResult as command 15.
	 */
	private void requestRecovery(String path) {
		connection.recoverFile(this, (CameraClient.VIDEO_PATH_PREFIX + path));
	}

	/**
	 * Frees only the in-memory thumbnails of the current adapter's loader; with no adapter there
	 * is nothing to clear.
	 */
	private void clearAdapterCache() {
		GalleryAdapter adapter = (GalleryAdapter) gridView.getAdapter();
		if (adapter != null) {
			BaseThumbnailLoader loader = adapter.getLoader();
			loader.clearMemory();
		}
	}

	/**
	 * Removing the adapter before the request means the old items are not shown while the new list
	 * is loading.
	 */
	private void reloadGallery() {
		clearAdapterCache();
		gridView.setAdapter(null);
		loadMediaList();
	}

	/**
	 * Hides the error text, the reload button and the grid, and shows the spinner. The callback
	 * then does one of three things: a null list shows the network error, an empty list shows
	 * no_picture (both with the reload button), and any other list is shown in the grid.
	 */
	private void loadMediaList() {
		networkErrorView.setVisibility(View.INVISIBLE);
		reloadButton.setVisibility(View.INVISIBLE);
		this.findViewById(R.id.gridView).setVisibility(View.INVISIBLE);
		this.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
		connection.requestFileList(new FileListCallback() {
			@Override
			public void onFileList(String[] media) {
				if (media == null) {
					networkErrorView.setText(R.string.network_err);
					networkErrorView.setVisibility(View.VISIBLE);
					findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
					reloadButton.setVisibility(View.VISIBLE);
					return;
				}
				if (media.length == 0) {
					networkErrorView.setText(R.string.no_picture);
					networkErrorView.setVisibility(View.VISIBLE);
					findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
					reloadButton.setVisibility(View.VISIBLE);
					return;
				}
				for (int index = 0; index < media.length; index ++) {
					Log.i("Gallery", "media:" + media[index]);
				}
				//need reverse
				int i = 0, j = media.length - 1;
				while (i < j) {
					String tmp = media[j];
					media[j] = media[i];
					media[i] = tmp;
					i ++;
					j --;
				}
				// Cloned after the reversal, so the copy given to ImageActivity has the same order
				// as the grid.
				imageAddresses = media.clone();
				GalleryAdapter adapter = new GalleryAdapter(Gallery.this, media);
				gridView.setAdapter(adapter);
				gridView.setSelection(lastPosition);
				findViewById(R.id.gridView).setVisibility(View.VISIBLE);
				findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
			}
		});
	}

	/**
	 * Shown only for videos. The content view is replaced after show(), because an AlertDialog
	 * installs its own layout when first shown and would overwrite an earlier one.
	 */
	private void showItemDialog() {
		dialog = new AlertDialog.Builder(this).create();
		dialog.show();
		dialog.setCanceledOnTouchOutside(true);
		dialog.getWindow().setContentView(R.layout.pop_layout);
		recoverButton = (Button) dialog.findViewById(R.id.btn_recover);
		selectButton = (Button) dialog.findViewById(R.id.btn_select);
		recoverButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
				// Back and home stay blocked while this is true. It is cleared only when
				// onResult handles commandCode 15.
				recovering = true;
				requestRecovery(selectedPath);
				dismissDialog();
			}
		});
		selectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position stored by the long click is checked as soon as the action mode
				// starts.
				startActionMode(actionModeCallback);
				dismissDialog();
			}
		});
	}

	/**
	 * dialog holds whichever dialog was shown last, either the item dialog or the exit progress
	 * dialog.
	 */
	private void dismissDialog() {
		if (dialog == null) {
			return;
		}
		dialog.dismiss();
	}
	
	private GalleryAdapter getGalleryAdapter(){
		return (GalleryAdapter) gridView.getAdapter();
	}

	@Override
	public void onResult(int commandCode, int resultCode, Object extra) {
		Log.d("Gallery", " @@@@ command_code = " + commandCode
				+ ", result_code = " + resultCode + ", extra_info = " + extra);
		switch (commandCode) {
		case 6:
			if (resultCode == 100) {
				// Mode 2 loads the list on first entry; mode 0 finishes the activity once the
				// camera has accepted the exit request.
				switch (mode) {
				case 2:
					loadMediaList();
					break;
				case 0:
					finish();
					break;
				default:
					Log.e("Gallery", "Unknwon mode:"+mode);
					break;
				}
				return;
			}
			dismissDialog();
			Toast.makeText(this, R.string.operation_failure, Toast.LENGTH_SHORT).show();
			finish();
			break;
		case 15:
			// extra is compared as a string: "0", "-5" and "-24" each show their own message,
			// while any other value, a null extra or a result other than 100 shows nothing. The
			// flag and spinner are still reset in every case.
			if (resultCode == 100 && extra != null) {
				if ("0".equals(extra)) {
					Toast.makeText(this, R.string.recover_successful, Toast.LENGTH_SHORT).show();
				} else if ("-5".equals(extra)) {
					Toast.makeText(this, R.string.recover_failed, Toast.LENGTH_SHORT).show();
				} else if ("-24".equals(extra)) {
					Toast.makeText(this, R.string.recover_no_need, Toast.LENGTH_SHORT).show();
				}
			}
			recovering = false;
			this.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
			break;
		}

	}

	@Override
	public void onBackPressed() {
		if (recovering) {
			Toast.makeText(this, R.string.recovering, Toast.LENGTH_SHORT).show();
		} else {
			// mode is set before the request, so the reply is handled as an exit.
			mode = 0;
			connection.setCameraMode(this, 0);
			showProgressDialog(R.string.exiting);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d("Gallery", "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		networkErrorView = (TextView) findViewById(R.id.network_err);
		gridView = (GridView) findViewById(R.id.gridView);
		reloadButton = (Button) findViewById(R.id.btn_reload);
		gridView.setOnItemClickListener(this);
		gridView.setOnItemLongClickListener(this);
		gridView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		reloadButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				reloadGallery();
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.gallery, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		Log.d("Gallery", "onDestroy");
		super.onDestroy();
		clearAdapterCache();
		dismissDialog();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		String path = (String) adapterView.getItemAtPosition(position);
		if (path.endsWith(CameraClient.IMAGE_EXT)) {
			Intent intent = new Intent(this, ImageActivity.class);
			intent.putExtra("image_address", imageAddresses);
			intent.putExtra("position", position);
			intent.putExtra("mode", "remote");
			startActivity(intent);
		} else if (path.endsWith(CameraClient.VIDEO_EXT) || path.endsWith(CameraClient.VIDEO_EXT_ALT)) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			String uri = CameraClient.VIDEO_URL_PREFIX + path;
			intent.setDataAndType(Uri.parse(uri), "video/*");
			intent.setClass(this, RemoteVideoPlayerActivity.class);
			startActivity(intent);
		}
		lastPosition = position;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view,
			int position, long id) {
		selectedPosition = position;
		selectedPath = (String) adapterView.getItemAtPosition(position);
		if (selectedPath.endsWith(CameraClient.VIDEO_EXT) || selectedPath.endsWith(CameraClient.VIDEO_EXT_ALT)) {
			showItemDialog();
		} else {
			startActionMode(actionModeCallback);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_select) {
			startActionMode(actionModeCallback);
		} else if (item.getItemId() == android.R.id.home) {
			if (recovering) {
				Toast.makeText(this, R.string.recovering, Toast.LENGTH_SHORT)
						.show();
			} else {
				connection.setCameraMode(this, 0);
				mode = 0;
				showProgressDialog(R.string.exiting);
			}
		} else if (item.getItemId() == R.id.action_to_local) {
			startActivity(new Intent(this, LocalGallery.class));
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (connection != null) {
			connection.reset();
			connection = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (connection != null) {
			connection.reset();
			connection = null;
		}
		connection = CameraFactory.getCamera(100);
		connection.attach(this);
		// mode stays 2 while the gallery is open, so coming back from the image or video page only
		// reloads the list. On first entry the setCameraMode call runs instead, and the list is loaded
		// when onResult sees commandCode 6 succeed while mode is 2.
		if (mode == 2) { // Is back from video page or image page
			reloadGallery();
		} else {
			mode = 2;
			connection.setCameraMode(this, 2);
		}
	}

	/**
	 * Run with "download" or "delete". onPreExecute shows a horizontal progress dialog whose
	 * cancel cancels the task. doInBackground loops over the paths and publishes triples of
	 * (message or null, max or 0, progress). onPostExecute reports how many items failed.
	 */
	private class DownloadTask extends AsyncTask<String, Object, String> {
		private ProgressDialog progressDialog;
		private ArrayList<String> paths;
		/**
		 * Separate from the activity's int mode; set to "download" or "delete" in doInBackground
		 * and read in onPostExecute.
		 */
		private String mode;
		/**
		 * Counts items that did not succeed; a cancellation returns early instead of counting.
		 */
		private int failCount;
		/**
		 * The grid's adapter when the task is made: a reload on resume clears the grid's one.
		 */
		private GalleryAdapter gridAdapter;

		public DownloadTask(ArrayList<String> paths) {
			this.paths = paths;
			failCount = 0;
			gridAdapter = getGalleryAdapter();
		}

		/**
		 * First looks for a file cached by the thumbnail loader under the same URL and copies it
		 * if found. Otherwise it runs an HTTP GET with 15-second connect and read timeouts,
		 * streaming 8 KB at a time. Returns a status string such as "HTTPCODE OK", "HTTPCODE User
		 * Cancelled" or the server's reason phrase; the caller only tells OK and cancelled apart
		 * from the rest.
		 */
		private String downloadFile(String message, File localFile) {
			File cacheFile = null;

			if (localFile.getName().endsWith(CameraClient.IMAGE_EXT)) {
				BaseThumbnailLoader loader = gridAdapter.getLoader();
				cacheFile = loader
						.getCachedFile(CameraClient.IMAGE_URL_PREFIX
								+ localFile.getName());
			} else if (localFile.getName().endsWith(CameraClient.VIDEO_EXT) || localFile.getName().endsWith(CameraClient.VIDEO_EXT_ALT)) {
				BaseThumbnailLoader loader = gridAdapter.getLoader();
				cacheFile = loader
						.getCachedFile(CameraClient.VIDEO_URL_PREFIX
								+ localFile.getName());
			}

			// try copy from cache
			if (cacheFile != null) {
				return copyFromCache(message, cacheFile, localFile);
			}

			String urlStr = null;
			String retCode = null;
			URL url = null;
			try {
				if (localFile.getName().endsWith(CameraClient.IMAGE_EXT)) {
					urlStr = CameraClient.IMAGE_URL_PREFIX
							+ localFile.getName();
				} else if (localFile.getName().endsWith(CameraClient.VIDEO_EXT) || localFile.getName().endsWith(CameraClient.VIDEO_EXT_ALT)) {
					urlStr = CameraClient.VIDEO_URL_PREFIX
							+ localFile.getName();
				} else {
					Log.e("Gallery", "--- Gallery download error!");
					// you should never get here!
					return "error";
				}
				url = new URL(urlStr);
			} catch (MalformedURLException e) {
				Log.e("Gallery", "MalformedURLException :" + e.getMessage());
				return "HTTPCODE Bad Request";
			}

			boolean cancelled = false;
			HttpURLConnection urlConnection = null;
			BufferedOutputStream bos = null;
			try {
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setConnectTimeout(15 * 1000);
				urlConnection.setReadTimeout(15 * 1000);
				int responseCode = urlConnection.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					// Sizes are in KB; for example, 5,242,880 bytes gives 5120 KB and a step of
					// 51. Any size under 100 KB gives step 0, and an unknown length of -1 also
					// shifts to -1 and gives step 0.
					int contentSize = urlConnection.getContentLength() >> 10;
					int step = contentSize / 100;
					publishProgress(message, contentSize, 0);
					InputStream in = urlConnection.getInputStream();
					BufferedInputStream bis = new BufferedInputStream(in, 8192);
					bos = new BufferedOutputStream(
							new FileOutputStream(localFile), 8192);
					byte[] buffer = new byte[8192];
					int byteCount = 0;
					int progress = 0;
					int chunkIndex = 0;
					while ((byteCount = bis.read(buffer)) != -1) {
						// Cancellation is checked once per chunk; the partially written file is
						// deleted after the loop.
						if (isCancelled()) {
							cancelled = true;
							urlConnection.disconnect();
							break;
						}
						bos.write(buffer, 0, byteCount);
						progress += (byteCount >> 10);
						// report progress only every step-th chunk
						if (step == 0 || chunkIndex % step == 0) {
							publishProgress(null, 0, progress);
						}
						chunkIndex++;
					}
					publishProgress(null, 0, contentSize);
					bis.close();
					bos.close();
					if (cancelled) {
						deleteFile(localFile);
						retCode = "HTTPCODE User Cancelled";
					} else {
						retCode = "HTTPCODE OK";
						// notify filesystem the new media is added
						MediaScannerConnection.scanFile(getApplicationContext(),
								new String[] { localFile.getAbsolutePath() },
								null, null);
					}
				} else {
					// Any non-200 response returns the server's reason phrase, which the caller
					// counts as a failure.
					retCode = urlConnection.getResponseMessage();
				}
			} catch (SocketTimeoutException e) {
				deleteFile(localFile);
				retCode = "HTTPCODE Response Timeout";
			} catch (IOException e) {
				deleteFile(localFile);
				retCode = cancelled ? "HTTPCODE User Cancelled"
						: "HTTPCODE IOException";
			} catch (Exception e) {
				deleteFile(localFile);
				retCode = cancelled ? "HTTPCODE User Cancelled" : "Unknown";
				Log.e("Gallery",
						"A unknown error occured "
								+ e.getLocalizedMessage());
			} finally {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
				if (bos != null) {
					try {
						bos.close();
					} catch (IOException e) {
					}
				}
			}
			return retCode;
		}

		/**
		 * Produces the same status strings as the network path; it copies 64 KB at a time and
		 * publishes progress after every chunk.
		 */
		private String copyFromCache(String message, File cacheFile,
				File localFile) {
			int contentSize = (int) (cacheFile.length() >> 10);
			publishProgress(message, contentSize, 0);
			boolean cancelled = false;
			OutputStream fos = null;
			InputStream fis = null;
			String result = null;
			try {
				fos = new FileOutputStream(localFile);
				fis = new FileInputStream(cacheFile);
				int byteCount = 0;
				int progress = 0;
				byte[] bytes = new byte[64 * 1024];
				while ((byteCount = fis.read(bytes)) != -1) {
					if (isCancelled()) {
						cancelled = true;
						break;
					}
					fos.write(bytes, 0, byteCount);
					progress += (byteCount >> 10);
					publishProgress(null, 0, progress);
				}
				fis.close();
				fos.close();
				if (cancelled) {
					deleteFile(localFile);
					result = "HTTPCODE User Cancelled";
				} else {
					result = "HTTPCODE OK";
					// notify filesystem the new media is added
					MediaScannerConnection.scanFile(getApplicationContext(),
							new String[] { localFile.getAbsolutePath() }, null,
							null);
				}
			} catch (FileNotFoundException e) {
				result = "HTTPCODE Internal Error";
			} catch (IOException e) {
				deleteFile(localFile);
				result = cancelled ? "HTTPCODE User Cancelled"
						: "HTTPCODE IOException";
			} catch (Exception e) {
				deleteFile(localFile);
				result = cancelled ? "HTTPCODE User Cancelled" : "Unknown";
				Log.e("Gallery",
						"unknown error occurred in cache"
								+ e.getLocalizedMessage());
			} finally {
				try {
					if (fos != null) {
						fos.close();
					}
					if (fis != null) {
						fis.close();
					}
				} catch (IOException e) {
				}
			}
			return result;
		}

		/**
		 * Compares canonical paths with a trailing separator, so "../x.jpg" resolves outside the
		 * directory and is rejected, and a sibling such as "/saveother" does not match "/save". An
		 * IOException also counts as outside.
		 */
		private boolean isInsideDirectory(File dir, File file) {
			try {
				String base = dir.getCanonicalPath() + File.separator;
				return file.getCanonicalPath().startsWith(base);
			} catch (IOException e) {
				return false;
			}
		}

		/**
		 * A missing file is ignored; a failed delete is only logged.
		 */
		private void deleteFile(File file) {
			if (file.exists() && !file.delete()) {
				Log.w("Gallery", "Download Corrupt File:" + file.getName()
						+ " delete failed");
			}
		}

		@Override
		protected String doInBackground(String... modes) {
			String errorMsg = null;
			File outputDir = null;
			String downloadMode = modes[0];
			if ("download".equals(downloadMode)) {
				mode = "download";
				progressDialog.setProgressNumberFormat("%1d/%2d KB");
				publishProgress(getResources().getString(
						R.string.menu_download), 0, 0);
				int number = paths.size();
				for (int index = 0; index < paths.size(); index++) {
					if (isCancelled()) {
						return "HTTPCODE User Cancelled";
					}
					String path = paths.get(index);
					// For the second of three items the message starts with "name 2/3", followed
					// by the download_path text and the save directory.
					String progressMsg = path + " " + (index + 1) + "/"
							+ number
							+ getResources().getString(R.string.download_path)
							+ StoragePaths.getSaveDirectory();
					if (path.endsWith(CameraClient.IMAGE_EXT)) {
						outputDir = new File(StoragePaths.getSaveDirectory());
					} else if (path.endsWith(CameraClient.VIDEO_EXT) || path.endsWith(CameraClient.VIDEO_EXT_ALT)) {
						outputDir = new File(StoragePaths.getDefaultDirectory());
					} else {
						errorMsg = "unknown file extension,";
						Log.e("Gallery", errorMsg);
						failCount++;
						continue;
					}
					if (!outputDir.exists()) {
						if (!outputDir.mkdirs()) {
							errorMsg = "can't create dir"
									+ outputDir.getAbsolutePath();
							Log.e("Gallery", errorMsg);
							failCount++;
							continue;
						}
					}
					// path is used as a child name, so the containment check below rejects names
					// that would resolve outside outputDir.
					File outputFile = new File(outputDir, path);
					if (!isInsideDirectory(outputDir, outputFile)) {
						errorMsg = "invalid file name " + path;
						Log.e("Gallery", errorMsg);
						failCount++;
						continue;
					}
					String result = downloadFile(progressMsg, outputFile);
					Log.d("Gallery", "download " + path + " result:" + result);
					// A cancellation ends the whole batch; the remaining paths are not attempted.
					if ("HTTPCODE User Cancelled".equals(result)) {
						return result;
					}
					if (!"HTTPCODE OK".equals(result)) {
						failCount++;
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
			} else if ("delete".equals(downloadMode)) {
				mode = "delete";
				progressDialog.setProgressNumberFormat("%1d/%2d");
				publishProgress(getResources().getString(
						R.string.menu_delete), 0, 0);
				// In delete mode the bar counts items: max is the number of paths, and each item
				// moves it to index + 1.
				int number = paths.size();
				String result = null;
				publishProgress(null, number, 0);
				for (int index = 0; index < paths.size(); index++) {
					if (isCancelled()) {
						return "HTTPCODE User Cancelled";
					}
					String path = paths.get(index);
					String progressMsg = path + " " + (index + 1) + "/"
							+ number;
					publishProgress(progressMsg, 0, index + 1);
					// The task's own look-up: onPause clears the activity's field.
					CameraController camera = CameraFactory.getCamera(100);
					boolean deleted = false;
					// Uses contains rather than endsWith, so a name holding the extension anywhere
					// matches. Paths that match neither type leave deleted false and count as
					// failures.
					if (path.contains(CameraClient.IMAGE_EXT)) {
						deleted = camera.deleteFile(CameraClient.IMAGE_PATH_PREFIX + path);
					} else if (path.contains(CameraClient.VIDEO_EXT) || path.contains(CameraClient.VIDEO_EXT_ALT)) {
						deleted = camera.deleteFile(CameraClient.VIDEO_PATH_PREFIX + path);
					}
					// A deletion is counted as failed when deleteFile returns false for the
					// prefixed path.
					if (!deleted) {
						failCount++;
					}
					Log.d("Gallery", "delete " + path + " result:" + result);
					File cacheFile = null;
					// Removes the loader's cached file for that URL, so the copy path in
					// downloadFile cannot find it later.
					if (path.contains(CameraClient.IMAGE_EXT)) {
						BaseThumbnailLoader loader = gridAdapter.getLoader();
						cacheFile = loader
								.getCachedFile(CameraClient.IMAGE_URL_PREFIX
										+ path);
					} else if (path.contains(CameraClient.VIDEO_EXT) || path.contains(CameraClient.VIDEO_EXT_ALT)) {
						BaseThumbnailLoader loader = gridAdapter.getLoader();
						cacheFile = loader
								.getCachedFile(CameraClient.VIDEO_URL_PREFIX
										+ path);
					}
					Log.v("Gallery", "-----cache file is :" + cacheFile);
					if (cacheFile != null) {
						cacheFile.delete();
					}
					if ("HTTPCODE User Cancelled".equals(result)) {
						return null;
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
			}
			return null;
		}

		@Override
		protected void onCancelled(String result) {
			super.onCancelled(result);
			if ("HTTPCODE User Cancelled".equals(result)) {
				Toast.makeText(getApplicationContext(),
						R.string.operation_cancelled, Toast.LENGTH_SHORT)
						.show();
			} else {
				Log.i("Gallery", "onCancelled result:" + result);
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			progressDialog.setProgress(progressDialog.getMax());
			// While the gallery is paused it has no connection; onResume reloads it then.
			if ("delete".equals(mode) && connection != null) {
				reloadGallery();
			}
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					progressDialog.dismiss();
				}
			}, 200);
			if (failCount == 0) {
				CommonUtil.showToastText(getApplicationContext(), 
						getResources().getString(R.string.operate_completed),
						Toast.LENGTH_SHORT);
			} else {
				if ("download".equals(mode)) {
					CommonUtil.showToastText(getApplicationContext(),
						getResources().getString(R.string.download_result,
								String.valueOf(paths.size()),
								String.valueOf(failCount)), Toast.LENGTH_LONG);
				} else if ("delete".equals(mode)) {
					CommonUtil.showToastText(getApplicationContext(),
							getResources().getString(R.string.delete_result,
									String.valueOf(paths.size()),
									String.valueOf(failCount)),
							Toast.LENGTH_LONG);
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(Gallery.this);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancel(true);
				}
			});
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMessage(getResources().getString(
					R.string.menu_download));
			progressDialog.setMax(0);
			progressDialog.show();
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
			String message = (String) values[0];
			if (message != null) {
				progressDialog.setMessage(message);
			}

			int max = (Integer) values[1];
			if (max != 0) {
				progressDialog.setMax(max);
			}

			int progress = (Integer) values[2];
			progressDialog.setProgress(progress);
		}
	}
}
