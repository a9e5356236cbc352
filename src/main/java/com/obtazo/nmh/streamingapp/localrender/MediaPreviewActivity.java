/*
 * Pages through the shared SelectionNodeManager list in a ViewPager, starting at the ItemIndex
 * extra. Each page is a VideoView or an ImageView built on demand. The adapter's setPrimaryItem
 * keeps mPlaying as the one video that plays and stops it when another page becomes current;
 * onPause pauses it. The title line shows the current item's title and its place in the list.
 */
package com.obtazo.nmh.streamingapp.localrender;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obtazo.nmh.streamingapp.R;
import com.obtazo.nmh.streamingapp.Utility.SelectionNodeManager;
import com.obtazo.nmh.streamingapp.common.MediaNode;

/**
 * Previews the playlist that SelectionNodeManager holds, from ItemIndex, paging through it: images through ImageLoader, videos in
 * a VideoView, other media by their thumbnail.
 */
public class MediaPreviewActivity extends AppCompatActivity {
    private ViewPager mPager;
    private TextView mTitle;
    private VideoView mPlaying;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_preview);
        final SelectionNodeManager playlist = SelectionNodeManager.getInstance();
        // An empty list has no page to show and no title to read, so the screen closes at once.
        if (playlist.size() == 0) {
            finish();
            return;
        }
        mTitle = findViewById(R.id.title);
        mPager = findViewById(R.id.pager);
        mPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return playlist.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself as its key, so a page matches only
                // its own view.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                MediaNode node = playlist.get(position);
                View page;
                // Pages beside the current one are built ahead of time, so a video only gets its
                // URI here and is started in setPrimaryItem.
                if (node.isVideo()) {
                    VideoView video = new VideoView(MediaPreviewActivity.this);
                    video.setVideoURI(Uri.parse(node.mediaData.mediaUrl));
                    page = video;
                } else {
                    ImageView image = new ImageView(MediaPreviewActivity.this);
                    image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    // Only an image with valid media is loaded from its URL; any other node shows
                    // its thumbnail.
                    if (node.isImage() && node.hasValidMedia()) {
                        ImageLoader.getInstance().displayImage(node.mediaData.mediaUrl, image);
                    } else {
                        node.setThumbnail(image, null);
                    }
                    page = image;
                }
                page.setTag(position);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public void setPrimaryItem(ViewGroup container, int position, Object object) {
                // ViewPager calls this again and again for the same page, so it acts only when the
                // current page changes. Going from a video to an image stops the video and leaves
                // mPlaying null; going to a video starts it.
                if (object != mPlaying) {
                    if (mPlaying != null) {
                        mPlaying.stopPlayback();
                    }
                    mPlaying = object instanceof VideoView ? (VideoView) object : null;
                    if (mPlaying != null) {
                        mPlaying.start();
                    }
                }
            }
        });
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showTitle(position);
            }
        });
        // ViewPager clamps the index to the pages it has, so 7 among 5 items gives 4. When the
        // page does not change, as for index 0, onPageSelected is not called, so the title is set
        // here from the page that is actually current.
        mPager.setCurrentItem(getIntent().getIntExtra("ItemIndex", 0), false);
        showTitle(mPager.getCurrentItem());
    }

    private void showTitle(int position) {
        // Position 2 of 5 reads as the title followed by (3/5).
        mTitle.setText(SelectionNodeManager.getInstance().get(position).mediaData.title
                + " (" + (position + 1) + "/" + SelectionNodeManager.getInstance().size() + ")");
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mPlaying != null) {
            mPlaying.pause();
        }
    }

}
