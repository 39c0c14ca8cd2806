package com.quasavo.gallerymanager;

import android.os.Bundle;
import android.support.v4.app.f;
import android.support.v4.app.g;
import android.support.v4.app.p;
import android.support.v4.d.j;
import android.util.Log;

import com.quasavo.pocketdrone.R;

/**
 * View full image
 *
 */
public class ImageActivity extends g {

    private String[] imagePaths;
    private boolean localMode;

    /**
     * Reads the extras sent by LocalGallery. Without an "image_address" array it logs and returns,
     * leaving the pager with no adapter. "position" falls back to 0.
     */
    private void setupPager() {
        j viewPager= (j) findViewById(R.id.image_pager);
        imagePaths = getIntent().getStringArrayExtra("image_address");
        int position = getIntent().getIntExtra("position", 0);
        if (imagePaths == null) {
            Log.e("ImageActivity", "no image input");
            return;
        }
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(position);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);
        if (getActionBar() != null) {
            getActionBar().hide();
        }
        // Only the exact string "local" turns local mode on; a missing extra gives false.
        localMode = "local".equals(getIntent().getStringExtra("mode"));

        setupPager();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Each page gets its file name and the local flag under the "photoname" and "local" keys that
     * BigImageFragment reads.
     */
    private p pagerAdapter = new p(f()) {

        @Override
        public f a(int position) {
            String imgUrl = imagePaths[position];
            BigImageFragment bigImageFragment = new BigImageFragment();
            Bundle args = new Bundle();
            args.putString("photoname", imgUrl);
            args.putBoolean("local", localMode);
            bigImageFragment.g(args);
            return bigImageFragment;
        }

        @Override
        public int b() {
            // imagePaths is non-null here because the adapter is attached only after the null
            // check in setupPager.
            return imagePaths.length;
        }
    };
}
