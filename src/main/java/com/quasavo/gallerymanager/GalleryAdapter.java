/*
 * Shows one item view per gallery entry, with its name, a thumbnail and a video marker. The
 * constructor picks one of two ways to build a thumbnail location for each entry and the loader
 * that matches it. getView then reuses item views through a holder kept in the view tag and passes
 * each location to that loader. An entry whose name contains neither the image nor a video
 * extension gets no location from buildCustomUrls and no display call.
 */
package com.quasavo.gallerymanager;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quasavo.cache.BaseThumbnailLoader;
import com.quasavo.cache.LocalThumbnailLoader;
import com.quasavo.cache.RemoteThumbnailLoader;
import com.quasavo.cache.StoragePaths;
import com.quasavo.pocketdrone.R;
import com.dalrorio.camera.CameraClient;

public class GalleryAdapter extends BaseAdapter{

	private Context context;
	private BaseThumbnailLoader loader;
	/**
	 * Entry names as given; getItem and the shown text come from here, and itemCount is fixed to
	 * this length at construction.
	 */
	private String[] urls;
	/**
	 * Parallel to urls: index i holds the thumbnail location for urls[i], or null when
	 * buildCustomUrls matched neither extension.
	 */
	private String[] thumbUrls;
	private int itemCount;
	/**
	 * The constructor never assigns this, so it stays false and getView always takes the branch
	 * that passes false to display.
	 */
	private boolean useThumbnail = false ;
	private boolean showCheckBox = false;
	
	public GalleryAdapter(Context context, String[] urls)
	{
		this(context,urls,false);
	}
	
	public GalleryAdapter(Context context, String[] urls,boolean useThumbnail) {
		this.itemCount = urls.length;
		this.context = context;
		this.urls = urls;
		this.thumbUrls = new String[urls.length];
		
		// With the flag set, each thumbnail is the save directory plus the entry name, read by a
		// LocalThumbnailLoader; otherwise camera URLs are built and a RemoteThumbnailLoader is
		// used.
		if(useThumbnail)
		{
			this.buildDefaultUrls();
			loader = new LocalThumbnailLoader(context);
		}else{
			this.buildCustomUrls();
			loader = new RemoteThumbnailLoader(context);
		}
	}

	private void buildCustomUrls() {
		for (int i = 0; i < urls.length; i++) {
			// The image test runs first, so a name containing both an image and a video extension
			// gets the image prefix.
			if (urls[i].contains(CameraClient.IMAGE_EXT)) {
				thumbUrls[i] = CameraClient.IMAGE_URL_PREFIX + urls[i]
						+ "?custom=1&cmd=4001";
			} else if (urls[i].contains(CameraClient.VIDEO_EXT)
					|| urls[i].contains(CameraClient.VIDEO_EXT_ALT)) {
				thumbUrls[i] = CameraClient.VIDEO_URL_PREFIX + urls[i]
						+ "?custom=1&cmd=4001";
			}
		}
	}
	
	private void buildDefaultUrls(){
		for (int i = 0; i < urls.length; i++) {
			// No extension test here, so every entry gets a path.
			thumbUrls[i] = StoragePaths.getSaveDirectory() + urls[i];
		}
	}
	
	public BaseThumbnailLoader getLoader() {
		return loader;
	}
	/**
	 * 图片选中 显示CheckBox
	 * @param showCheckBox
	 */
	public void setShowCheckBox(boolean showCheckBox){
		this.showCheckBox = showCheckBox ;
	}

	@Override
	public int getCount() {
		return this.itemCount;
	}

	@Override
	public Object getItem(int position) {
		return this.urls[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private class ViewHolder {
		TextView text;
		ImageView image;
		ImageView video;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		// A new view and holder are built only when there is none to reuse; the holder spares the
		// three lookups on later reuse.
		if (convertView == null) {
			convertView = new GalleryItemView(context);
			convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));

			holder =  new ViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.item_text);
			holder.image = (ImageView) convertView.findViewById(R.id.item_image);
			holder.video = (ImageView) convertView.findViewById(R.id.item_video);
			
			convertView.setTag(holder);
			
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Tags the image view with its current position, because a reused view may have shown
		// another entry before.
		holder.image.setTag(position);
		
		String filename = null;
		String thumbnailUrl = null;
		if (position > urls.length) {
			// fall back to the first entry when the UI asks beyond the arrays
			Log.w("GalleryLoaderAdapter", "UI position > url arrays");
			filename = this.urls[0];
			thumbnailUrl = this.thumbUrls[0];
		} else {
			filename = this.urls[position];
			thumbnailUrl = this.thumbUrls[position];
		}
		
		// The checkbox is only ever hidden here; with showCheckBox true it is left as the item
		// view set it.
		if(!showCheckBox){
			View cb = convertView.findViewById(R.id.image_check);
			cb.setVisibility(View.INVISIBLE);
		}
		
		if(!useThumbnail)
		{
			// The video marker is hidden for image names and shown for video names; for a name
			// matching neither, a reused view keeps its earlier image and marker.
			if (filename.contains(CameraClient.IMAGE_EXT)) {
				holder.video.setVisibility(View.INVISIBLE);
				loader.display(thumbnailUrl, holder.image, false);
			} else if (filename.contains(CameraClient.VIDEO_EXT)
					|| filename.contains(CameraClient.VIDEO_EXT_ALT)) {
				holder.video.setVisibility(View.VISIBLE);
				loader.display(thumbnailUrl, holder.image, false);
			}
		}else{
			if (filename.contains(CameraClient.IMAGE_EXT)) {
				holder.video.setVisibility(View.INVISIBLE);
				loader.display(thumbnailUrl, holder.image, true);
			} else if (filename.contains(CameraClient.VIDEO_EXT)
					|| filename.contains(CameraClient.VIDEO_EXT_ALT)) {
				holder.video.setVisibility(View.VISIBLE);
				loader.display(thumbnailUrl, holder.image, true);
			}
		}
		holder.text.setText(filename);
		return convertView;
	}

}
