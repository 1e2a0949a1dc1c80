/*
 * Shows a list of image paths as swipeable full-screen PhotoViews, starting at a chosen page, with
 * position/total in the title. The paths and a 1-based start index come from the paths and
 * curIndex extras. Each page is built by SamplePagerAdapter, which loads its image through
 * AsyImageLoader and applies the bitmap on the main thread. A menu layout is toggled by the second
 * button and hidden again on a page change or a back press.
 */
package com.evterio.access.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evterio.access.R;
import com.evterio.access.widget.HackyViewPager;
import com.evterio.net.manager.AsyImageLoader;

import java.util.List;

import uk.co.senab.photoview.PhotoView;

public class AccessImageVPagerActivity extends AccessBaseActivity implements View.OnClickListener {
    private TextView mTitleTxt;
    private Handler mHandler = new Handler();
    /**
     * Target size passed to AsyImageLoader for every page, and the width and height thresholds at
     * which a local image is fitted rather than centred.
     */
    private static final Point mPoint = new Point(480, 800);
    private HackyViewPager mViewPager;
    private List<String> mPaths;
    private int mIndex;
    private int mLenPage;
    private View mMenuLayout;
    private SamplePagerAdapter pagerAdapter;
    private Context mContext;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.as_activity_image_view_pager);
        mContext = this;
        initView();
        initViewPageAdapter();
    }

    @SuppressWarnings("unchecked")
    private void initViewPageAdapter() {
        Bundle bundle = getIntent().getExtras();
        mPaths = (List<String>) bundle.getSerializable("paths");
        // curIndex is 1-based and defaults to 1, so the pager starts at index 0 when the extra is
        // absent; curIndex 3 opens index 2. The title adds 1 back before concatenating, so with
        // mIndex 2 and five paths it reads 3/5.
        mIndex = bundle.getInt("curIndex", 1) - 1;
        mLenPage = mPaths.size();
        pagerAdapter = new SamplePagerAdapter(mPaths);
        mViewPager.setAdapter(pagerAdapter);
        mViewPager.setCurrentItem(mIndex);
        mViewPager.setOnPageChangeListener(new onPageChangeListener());
        mTitleTxt.setText(mIndex + 1 + "/" + mLenPage);
    }

    private void initView() {
        mTitleTxt = (TextView) findViewById(R.id.as_actionbar_title);
        mViewPager = (HackyViewPager) findViewById(R.id.as_access_image_viewer);
        // Three pages on each side of the current one stay instantiated, so their images load
        // before the user swipes to them.
        mViewPager.setOffscreenPageLimit(3);
        mMenuLayout = findViewById(R.id.as_access_image_viewer_choice);
        findViewById(R.id.as_actionbar_cancel).setOnClickListener(this);
        Button menuButton = (Button) findViewById(R.id.as_cancel_btn);
        menuButton.setText("更多");
        menuButton.setOnClickListener(this);
    }

    class onPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            mTitleTxt.setText(position + 1 + "/" + mLenPage);
            // Changing page closes the menu and keeps mIndex on the page now shown.
            mMenuLayout.setVisibility(View.GONE);
            mIndex = position;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.as_actionbar_cancel) {
            finish();
        } else if (v.getId() == R.id.as_cancel_btn) {
            if (mMenuLayout.getVisibility() == View.VISIBLE) {
                mMenuLayout.setVisibility(View.GONE);
            } else {
                mMenuLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    class SamplePagerAdapter extends PagerAdapter {
        List<String> items = null;

        public SamplePagerAdapter(List<String> resources) {
            items = resources;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            final PhotoView photoView = new PhotoView(container.getContext());
            final String path = items.get(position);
            // The tag records which path this view shows. The callback compares against it and
            // drops a bitmap that is null or arrives for a different path.
            photoView.setTag(path);

            AsyImageLoader.setImage(photoView, R.drawable.image_detail_load, R.drawable.image_load_error, path, mPoint, new AsyImageLoader.NetImgCallBack() {

                @Override
                public void resultImgCall(final Bitmap bitmap, final String path) {
                    if (path.equals(photoView.getTag()) && bitmap != null) {
                        // The bitmap is applied through mHandler, which was created with the
                        // activity on the main thread, because views may only be changed there.
                        mHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                photoView.setImageBitmap(bitmap);
                                // Remote images are always fitted. For a local file only its
                                // bounds are decoded, without pixels. A 600x400 image reaches the
                                // 480 width threshold and is fitted, while a 300x400 image keeps
                                // the CENTER scale set below.
                                if (path.startsWith("http://") || path.startsWith("https://")) {
                                    photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                } else {
                                    BitmapFactory.Options options = new BitmapFactory.Options();
                                    options.inJustDecodeBounds = true;
                                    BitmapFactory.decodeFile(path, options);
                                    if (options.outWidth >= mPoint.x || options.outHeight >= mPoint.y) {
                                        photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                    }
                                }
                                photoView.invalidate();
                            }
                        });
                    }
                }
            });
            // This CENTER default is set before the posted runnable can run, so a fit applied
            // later in the callback overrides it.
            photoView.setScaleType(ImageView.ScaleType.CENTER);

            // Now just add PhotoView to ViewPager and return it
            container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return photoView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The page object is the PhotoView itself, which is why isViewFromObject compares by
            // identity.
            PhotoView view = (PhotoView) object;
            container.removeView(view);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back closes an open menu first and finishes the screen only when the menu is already
            // hidden.
            if (mMenuLayout.getVisibility() == View.VISIBLE) {
                mMenuLayout.setVisibility(View.GONE);
            } else {
                finish();
            }
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
