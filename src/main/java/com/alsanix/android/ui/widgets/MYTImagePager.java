/*
 * Shows a swipeable row of images for a tour stop or a media collection, with a page indicator, a
 * caption, a tappable attribution and a button for items that are videos. setup inflates the
 * layout and wires a MYTImagePagerAdapter that shares the mImages list by reference, so setPhotos
 * only has to refill that list and notify the adapter and the indicator. Page changes and data
 * changes run updateView, which reads the current item to set the video button, caption and
 * attribution. When the height is not fixed, onMeasure sizes the pager from the width plus the
 * third child's height. The adapter creates one zoomable PhotoView per page and turns swiping off
 * while an image is zoomed or paging is disabled.
 */
package com.alsanix.android.ui.widgets;

import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.data.MYTPagerImage;
import com.alsanix.android.eo.database.model.MYTDbMediaObject;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.eo.object.MYTTourStopAttachment;
import com.alsanix.android.ui.MYTImageGalleryActivity;
import com.alsanix.android.ui.imagegallery.MYTImageGalleryViewPager;
import com.alsanix.android.util.MYTRaygunUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Class for displaying image pagers, which handles all interactions with images.
 */
public class MYTImagePager extends RelativeLayout implements ViewPager.OnPageChangeListener
{
    private Context mContext;
    private MYTImageGalleryViewPager mViewPager;
    private CirclePageIndicator mPhotoPagerIndicator;
    private TextView mInfoTextView;
    private TextView mAttributionTextView;
    /**
     * updateView makes this visible only for video items, and a tap on it goes through showVideo.
     */
    private ImageView mVideoButton;

    private MYTImagePagerAdapter mPagerAdapter;

    private boolean mDisablePaging;
    /**
     * Once hidePagerIndicator has set this, setPhotos no longer makes the indicator visible.
     */
    private boolean mHideIndicator;

    /**
     * The images shown in the pager
     */
    private ArrayList<MYTPagerImage> mImages = new ArrayList<>();

    /**
     * Needed to resolve attachment file paths in the adapter and to supply the version ids passed
     * when a local video starts.
     */
    private MYTTourStop mTourStop;


    public MYTImagePager(Context context)
    {
        super(context);

        setup(context);
    }


    public MYTImagePager(Context context,
                         AttributeSet attrs)
    {
        super(context,
              attrs);

        setup(context);
    }


    public MYTImagePager(Context context,
                         AttributeSet attrs,
                         int defStyle)
    {
        super(context,
              attrs,
              defStyle);

        setup(context);
    }


    private void setup(Context context)
    {
        // Inflates into this layout itself, so the children below are found with this view's own
        // findViewById.
        LayoutInflater.from(context)
                      .inflate(R.layout.image_pager_layout,
                               this);

        mContext = context;

        mViewPager = (MYTImageGalleryViewPager)findViewById(R.id.photo_viewpager);
        mInfoTextView = (TextView)findViewById(R.id.info_textview);
        mAttributionTextView = (TextView)findViewById(R.id.attribution_textview);
        mPhotoPagerIndicator = (CirclePageIndicator)findViewById(R.id.photo_pager_indicator);
        mVideoButton = (ImageView)findViewById(R.id.video_imageview);

        mVideoButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showVideo();
            }
        });

        // sets the padding for the pager indicator
        int padding8DP = JSADimensionUtil.getPixelsForDips(8.0f,
                                                           context);
        mPhotoPagerIndicator.setPadding(0,
                                        padding8DP,
                                        0,
                                        padding8DP);
        // Saving is switched off so the indicator does not save and restore its own state apart
        // from the pager.
        mPhotoPagerIndicator.setSaveEnabled(false);

        mPhotoPagerIndicator.setFillColor(getResources().getColor(android.R.color.white));
        mPhotoPagerIndicator.setStrokeColor(getResources().getColor(android.R.color.white));
        mPhotoPagerIndicator.setRadius(getResources().getDimension(R.dimen.view_pager_indicator_radius));
        mPhotoPagerIndicator.setStrokeWidth(getResources().getDimension(R.dimen.view_pager_indicator_stroke));

        // The adapter receives the same mImages list object, so later changes to mImages are what
        // it shows; mTourStop is still null here and reaches the adapter later through setTourStop
        // in setPhotos, while the empty list means no page asks for it before then.
        mPagerAdapter = new MYTImagePagerAdapter(context,
                                                 mImages,
                                                 mTourStop);

        mViewPager.setAdapter(mPagerAdapter);

        // The listener is registered on the indicator, which relays the pager's page changes on to
        // onPageSelected.
        mPhotoPagerIndicator.setViewPager(mViewPager);
        mPhotoPagerIndicator.setOnPageChangeListener(this);
    }


    public void setPhotos(ArrayList<? extends MYTPagerImage> pagerImages,
                          int startPosition,
                          MYTTourStop pagerImageTourStop)
    {
        // The tour stop is set on the adapter before the list changes, so new pages resolve
        // attachment paths against it.
        mTourStop = pagerImageTourStop;
        mPagerAdapter.setTourStop(mTourStop);

        // Refills the shared list in place rather than replacing it, which keeps the adapter's
        // reference valid.
        mImages.clear();
        mImages.addAll(pagerImages);

        // only shows the indicator when there is more than one image
        mPhotoPagerIndicator.setVisibility(!mHideIndicator && mImages.size() > 1 ? View.VISIBLE : View.INVISIBLE);

        // Notifying first gives the pager the new page count before the start position is applied.
        notifyDataSetChanged();

        mViewPager.setCurrentItem(startPosition);
    }


    public void notifyDataSetChanged()
    {
        // Both the adapter and the indicator are told, since the indicator draws one dot per page;
        // updateView then refreshes the texts for the current item.
        mPagerAdapter.notifyDataSetChanged();
        mPhotoPagerIndicator.notifyDataSetChanged();

        updateView();
    }


    /**
     * Hides the pager indicator and keeps it hidden when the photos change
     */
    public void hidePagerIndicator()
    {
        mHideIndicator = true;
        // GONE removes the indicator from the layout here; a later setPhotos call keeps it hidden
        // as INVISIBLE.
        mPhotoPagerIndicator.setVisibility(View.GONE);
    }


    public void disablePaging()
    {
        // Passes the flag to the adapter, whose matrix listener then keeps paging off even at
        // normal zoom.
        mDisablePaging = true;
        mPagerAdapter.disablePaging();
    }


    public int getCurrentItem()
    {
        return mViewPager.getCurrentItem();
    }


    public void setCurrentItem(int item)
    {
        mViewPager.setCurrentItem(item);
    }


    @Override
    public void onPageScrolled(int position,
                               float positionOffset,
                               int positionOffsetPixels)
    {

    }


    @Override
    public void onPageSelected(int position)
    {
        // Refreshes the caption, attribution and video button for the newly selected page.
        updateView();
    }


    @Override
    public void onPageScrollStateChanged(int state)
    {

    }


    /**
     * Updates the view with data from the selected attachment
     */
    private void updateView()
    {
        if (MYTApplication.isDebugging())
        {
            JSALogUtil.currentMethod();
        }

        // With no images there is nothing to show, so the views keep their last state.
        if (mImages.isEmpty())
        {
            return;
        }

        final int currentIndex = mViewPager.getCurrentItem();
        final MYTPagerImage pagerImage = mImages.get(currentIndex);

        if (pagerImage == null)
        {
            return;
        }

        // Video items show the play button; for all other items it is hidden without keeping its
        // space.
        mVideoButton.setVisibility(pagerImage.isVideo() ? View.VISIBLE : View.GONE);

        if (pagerImage instanceof MYTTourStopAttachment)
        {
            final MYTTourStopAttachment imageAttachment = (MYTTourStopAttachment)pagerImage;

            mInfoTextView.setText(imageAttachment.getCaption());
            // The caption view is removed from the layout when the caption is empty.
            mInfoTextView.setVisibility(TextUtils.isEmpty(imageAttachment.getCaption()) ? View.GONE : View.VISIBLE);

            // The text shows the attributes only while the attachment's flag is on, but visibility
            // depends only on whether attributes exist, so a tap on the visible view toggles
            // between the attributes and empty text.
            mAttributionTextView.setText(imageAttachment.shouldShowAttribution() ? imageAttachment.getImageAttributes() : "");
            mAttributionTextView.setVisibility(TextUtils.isEmpty(imageAttachment.getImageAttributes()) ? View.GONE : View.VISIBLE);

            // The listener is replaced on every update so that it captures the attachment on the
            // current page; the toggle is stored on that attachment, so it persists when paging
            // away and back.
            mAttributionTextView.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    imageAttachment.setShouldShowAttribution(!imageAttachment.shouldShowAttribution());
                    updateView();
                }
            });
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec,
                             int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec,
                        heightMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // An exact height from the parent is kept as the first measuring pass set it.
        if (heightMode == MeasureSpec.EXACTLY)
        {
            // parent layout has specified the height, therefore we
            // should just let all child views fill out the area given.
            return;
        }

        final int width = getMeasuredWidth();

        if (getChildCount() > 0)
        {
            View firstChild = getChildAt(0);

            // set the image height to be about 2/3 of the width
            int imageHeight = (int)(width * 0.66612905f);

            // add the height of the third child to the height
            int widgetSize = getChildAt(2).getMeasuredHeight();
            // The total height is the image height plus the third child's height from the first
            // super.onMeasure pass; for example, width 900 gives (int)(900 * 0.66612905) = 599,
            // and a 40 px third child makes 639.
            int height = imageHeight + widgetSize;

            // define the new dimensions
            int newWidth = MeasureSpec.makeMeasureSpec(width,
                                                       MeasureSpec.EXACTLY);
            int newHeight = MeasureSpec.makeMeasureSpec(height,
                                                        MeasureSpec.EXACTLY);

            // apply the set dimensions
            setMeasuredDimension(width,
                                 height);

            // Re-measures all children with the exact new size, then measures the first child
            // alone again with the image height so it does not take the full height.
            super.onMeasure(newWidth,
                            newHeight);

            // define the sub view dimensions
            newHeight = MeasureSpec.makeMeasureSpec(imageHeight,
                                                    MeasureSpec.EXACTLY);

            // apply set dimensions
            measureChild(firstChild,
                         newWidth,
                         newHeight);
        }
    }


    /**
     * Opens the video of the current image
     */
    private void showVideo()
    {
        // Looks up the item on the current page and picks a player by its type; an item matching
        // none of the cases does nothing.
        MYTPagerImage pagerImage = mImages.get(mViewPager.getCurrentItem());

        if (pagerImage instanceof MYTTourStopAttachment)
        {
            MYTTourStopAttachment attachment = (MYTTourStopAttachment)pagerImage;

            if (attachment.isLocalVideo())
            {
                showLocalVideo(attachment);
            }
            else if (attachment.isYoutubeVideo())
            {
                showYouTubeVideo(attachment);
            }
        }
        else if (pagerImage instanceof MYTDbMediaObject)
        {
            showCollectionVideo((MYTDbMediaObject)pagerImage);
        }
    }


    /**
     * Opens the video within youtube
     *
     * @param attachment
     */
    private void showYouTubeVideo(MYTTourStopAttachment attachment)
    {
        try
        {
            // Builds a YouTube watch URL and lets the system pick an app for ACTION_VIEW; any
            // failure, such as no app handling the intent, is printed and reported through
            // MYTRaygunUtil instead of crashing.
            String videoUrl = "http://www.youtube.com/watch?v=" + attachment.getYouTubeId();
            Intent intent = new Intent(Intent.ACTION_VIEW,
                                       Uri.parse(videoUrl));
            mContext.startActivity(intent);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            MYTRaygunUtil.sendException(e);
        }
    }


    /**
     * Shows the video within the activity viewer
     *
     * @param attachment
     */
    private void showLocalVideo(MYTTourStopAttachment attachment)
    {
        try
        {
            // Requires the context to be a MYTImageGalleryActivity, because in any other host the
            // cast throws; the exception is caught and reported, and the tour stop's version ids
            // go along with the attachment.
            MYTImageGalleryActivity galleryActivity = (MYTImageGalleryActivity)getContext();
            galleryActivity.startVideo(attachment,
                                       mTourStop.getTourVersionGroupId(),
                                       mTourStop.getVersionGroupId());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            MYTRaygunUtil.sendException(e);
        }
    }


    /**
     * Shows the collection video within the activity viewer
     *
     * @param mediaObject
     */
    private void showCollectionVideo(MYTDbMediaObject mediaObject)
    {
        try
        {
            // Has the same host requirement as showLocalVideo, but the media object alone
            // identifies the video.
            MYTImageGalleryActivity galleryActivity = (MYTImageGalleryActivity)getContext();
            galleryActivity.startVideo(mediaObject);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            MYTRaygunUtil.sendException(e);
        }
    }


    /**
     * The actual adapter class.
     */
    public static class MYTImagePagerAdapter extends PagerAdapter
    {
        /**
         * Set once by disablePaging and read by the matrix listener of every page.
         */
        private boolean mDisablePaging;

        /**
         * The same list object as the outer mImages, so getCount follows setPhotos without any
         * copying.
         */
        private final ArrayList<MYTPagerImage> mImages;
        private final Context mContext;
        private final DisplayImageOptions mDefaultOptions;
        private final ImageLoader mImageLoader;
        private MYTTourStop mTourStop;


        public MYTImagePagerAdapter(final Context context,
                                    final ArrayList<MYTPagerImage> images,
                                    MYTTourStop tourStop)
        {
            mContext = context;
            mImages = images;
            mTourStop = tourStop;

            mImageLoader = MYTApplication.getImageLoader();
            mDefaultOptions = new DisplayImageOptions.Builder().build();
        }


        @Override
        public void destroyItem(final ViewGroup container,
                                final int position,
                                final Object object)
        {
            // The object passed in is the PhotoView that instantiateItem returned, so it can be
            // removed from the container directly.
            container.removeView((View)object);
        }


        @Override
        public int getCount()
        {
            return mImages.size();
        }


        @Override
        public Object instantiateItem(ViewGroup container,
                                      int position)
        {
            // Each page gets its own PhotoView, which gives every image pinch zoom.
            final PhotoView imageView = new PhotoView(mContext);

            imageView.setOnMatrixChangeListener(new PhotoViewAttacher.OnMatrixChangedListener()
            {
                @Override
                public void onMatrixChanged(RectF rect)
                {
                    MYTImageGalleryViewPager parentPager = (MYTImageGalleryViewPager)imageView.getParent();
                    // The parent is the pager, since the view is added to that container below.
                    // Swiping stays on only at scale 1 or lower and while paging is not disabled,
                    // so zooming to 1.5 turns it off and drags pan the image instead.
                    parentPager.setPagingEnabled(!mDisablePaging && !(imageView.getScale() > 1));
                }
            });

            container.addView(imageView);

            final MYTPagerImage pagerImage = mImages.get(position);
            // Stays null for item types other than the two handled below, and that null is what
            // the loader receives.
            String imageUrl = null;

            if (pagerImage instanceof MYTTourStopAttachment)
            {
                // Attachment paths are resolved through the tour stop that setPhotos set on this
                // adapter.
                imageUrl = mTourStop.getFilePathUIL((MYTTourStopAttachment)pagerImage);

                imageView.setContentDescription(((MYTTourStopAttachment)pagerImage).getImageDescription());
            }
            else if (pagerImage instanceof MYTDbMediaObject)
            {
                imageUrl = ((MYTDbMediaObject)pagerImage).getGalleryBrowseUrl();
            }

            // The image loader fetches the image and fills the view asynchronously, using default
            // display options.
            mImageLoader.displayImage(imageUrl,
                                      imageView,
                                      mDefaultOptions);

            return imageView;
        }


        @Override
        public boolean isViewFromObject(View view,
                                        Object object)
        {
            // A view matches its key only when it is the very PhotoView that instantiateItem
            // returned.
            return view.equals(object);
        }


        public void setTourStop(MYTTourStop tourStop)
        {
            this.mTourStop = tourStop;
        }


        public void disablePaging()
        {
            mDisablePaging = true;
        }
    }
}
