/*
 * Builds thumbnails for local media: a cached JPEG is reused when it decodes; otherwise a frame of
 * a video or a sampled decode of an image is made and written to the thumbnail cache as a JPEG.
 */
package com.quasavo.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.dalrorio.camera.CameraClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class LocalThumbnailLoader extends BaseThumbnailLoader {

    public LocalThumbnailLoader(Context context) {
        super(context);
    }

    private Bitmap decodeVideoFrame(String videoPath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();  Bitmap bitmap = null;
        try {
            retriever.setDataSource(videoPath);
            // With no time given, the retriever picks a representative frame.
            bitmap = retriever.getFrameAtTime(); 
        } catch(RuntimeException ex) {
            Log.e("LocalThumbnailLoader", ex.getMessage());
        } finally {
            // A failing release is only logged, so a frame already read is still returned.
            try {
                retriever.release();
            } catch(RuntimeException | IOException ex) {
                Log.e("LocalThumbnailLoader", ex.getMessage());
            }
        }
        return bitmap;
    }

    @Override
    protected Bitmap loadBitmap(String url) {
        Bitmap bitmap = null;
        File file = fileCache.getFile(url);
        if (file != null && file.exists()) {
            // Cache hits are decoded without sampling; a file that does not decode falls through
            // and is rebuilt from the source.
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        }
        if (bitmap != null) {
            return bitmap;
        }
            
        // Video is told apart only by the URL containing either camera video extension anywhere in
        // the string.
        if(url.contains(CameraClient.VIDEO_EXT) || url.contains(CameraClient.VIDEO_EXT_ALT)) {
            bitmap = decodeVideoFrame(url);
        } else {
            bitmap = decodeSampled(new File(url));
        }
        
      //add to cache
        File newFile = fileCache.getFile(url);
        if (bitmap != null) {
            try (FileOutputStream out = new FileOutputStream(newFile)) {
                // Re-encoded as JPEG at quality 100; a failed write is logged and the bitmap is
                // still returned.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } catch (IOException ex) {
                Log.e("decode", ex.getMessage());
            }
        }
        return bitmap;
    }

}
