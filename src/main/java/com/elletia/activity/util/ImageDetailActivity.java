/*
 * Shows a list of images full screen, one per page, with an "n of m" label. onCreate reads the
 * extras and builds one set of loader options shared by every page. The adapter creates an
 * ImageView when a page is needed and removes it when the pager lets the page go. The page-change
 * listener and the opening position both update the label through showPosition.
 */
package com.elletia.activity.util;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elletia.ElleTia;
import com.elletia.R;
import com.elletia.util.Constants;
import com.elletia.util.CustomSliderPager;
import com.elletia.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

/**
 * Full-screen pager over a list of images, opened at one of them. The list
 * (com.elletia.extra.image_urls) holds http URLs or bare local paths, extra_image is the index to
 * open at, and do_sampling false loads each image at full size instead of a downsampled copy.
 */
public class ImageDetailActivity extends AppCompatActivity {

    /**
     * Read by the adapter for the page count and each page's image, and by showPosition for the
     * total.
     */
    private String[] imageUrls;
    private TextView positionV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_detail);
        // The action bar is hidden so the pager and the label use the whole screen.
        if (getSupportActionBar() != null) getSupportActionBar().hide();

        imageUrls = getIntent().getStringArrayExtra("com.elletia.extra.image_urls");
        boolean doSampling = getIntent().getBooleanExtra("do_sampling", true);
        // Placeholder while loading and on failure; memory and disk caching, so a revisited page
        // need not be fetched again; EXIF orientation is applied. IN_SAMPLE_POWER_OF_2 decodes at
        // a power-of-two reduction, which lowers memory use.
        final DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.empty_photo).showImageOnFail(R.drawable.empty_photo)
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .imageScaleType(doSampling ? ImageScaleType.IN_SAMPLE_POWER_OF_2 : ImageScaleType.NONE)
                .build();

        positionV = (TextView) findViewById(R.id.image_detail_position);
        CustomSliderPager pager = (CustomSliderPager) findViewById(R.id.image_detail_pager);
        // Swiping is turned off for a single image, since there is nowhere to page to.
        pager.setPagingEnabled(imageUrls.length > 1);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return imageUrls.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page's key object is its own ImageView, so the match is by identity.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView imageV = new ImageView(ImageDetailActivity.this);
                imageV.setScaleType(ImageView.ScaleType.FIT_CENTER);
                String url = imageUrls[position];
                // Local paths come without a scheme, and the image loader needs one.
                if (!url.contains("://")) url = Constants.FILE_PREFIX + url;
                ImageLoader.getInstance().displayImage(url, imageV, options);
                // Each image fills the pager; FIT_CENTER keeps the whole picture visible at its
                // aspect ratio.
                container.addView(imageV, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                return imageV;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Removing the views of pages the pager lets go keeps only the pages near the
                // current one in memory.
                container.removeView((View) object);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPosition(position);
            }
        });
        int start = getIntent().getIntExtra("extra_image", 0);
        // false jumps straight to the page without the scroll animation.
        pager.setCurrentItem(start, false);
        // Called directly as well, so the label is right even when no page change is reported for
        // the opening page.
        showPosition(start);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Utils.gaSendScreenName(((ElleTia) getApplication()).getDefaultTracker(), getClass().getName(),
                Constants.PREFIX_ACTIVITY);
    }

    private void showPosition(int position) {
        // Positions count from 0, so index 2 of 5 images is shown with 3 and 5.
        positionV.setText(getString(R.string.image_detail_position, position + 1, imageUrls.length));
    }
}
