/*
 * Full-screen pager over a list of file names taken from the intent, starting at the given
 * position. The mode extra equals local only for local files, and that flag goes into every page.
 * Each page is a BigImageFragment built from the name at its index.
 */
package com.quasavo.gallerymanager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;

import com.quasavo.pocketdrone.R;

/**
 * View full image
 *
 */
public class ImageActivity extends FragmentActivity {

    private String[] imagePaths;
    private boolean localMode;

    private void setupPager() {
        ViewPager viewPager= (ViewPager) findViewById(R.id.image_pager);
        // Without the array the pager gets no adapter, which also keeps getCount from ever reading
        // a null array.
        imagePaths = getIntent().getStringArrayExtra("image_address");
        // Defaults to the first page when no position is passed.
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
        // Set before setupPager, so every page the adapter creates sees the final flag.
        localMode = "local".equals(getIntent().getStringExtra("mode"));

        setupPager();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * FragmentStatePagerAdapter keeps only the saved state of off-screen pages, so getItem builds
     * a new fragment whenever a page has to be recreated.
     */
    private FragmentStatePagerAdapter pagerAdapter =
            new FragmentStatePagerAdapter(getSupportFragmentManager()) {

        @Override
        public Fragment getItem(int position) {
            String imgUrl = imagePaths[position];
            BigImageFragment bigImageFragment = new BigImageFragment();
            Bundle args = new Bundle();
            args.putString("photoname", imgUrl);
            args.putBoolean("local", localMode);
            bigImageFragment.setArguments(args);
            return bigImageFragment;
        }

        @Override
        public int getCount() {
            return imagePaths.length;
        }
    };
}
