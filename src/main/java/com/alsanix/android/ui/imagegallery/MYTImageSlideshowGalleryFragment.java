package com.alsanix.android.ui.imagegallery;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.data.MYTPagerImage;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.eo.object.MYTTourStopAttachment;
import com.alsanix.android.ui.tourstop.MYTTourStopAudioView;
import com.alsanix.android.ui.widgets.MYTImagePager;
import com.alsanix.android.ui.widgets.MYTMediaMixin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The fragment for displaying images in the slideshow gallery
 */
public class MYTImageSlideshowGalleryFragment extends Fragment implements MYTMediaMixin.TickListener
{
	//Fragment
	private FragmentListener mFragmentListener;
	private boolean mViewsInitialised;

	//State
	private MYTTourStop mTourStop;
	private ArrayList<MYTTourStopAttachment> mImages = new ArrayList<>();

	//Views
	private MYTImagePager mImagePager;
	private MYTTourStopAudioView mAudioView;

	private MYTMediaMixin mMediaPlayerMixin;

	public interface FragmentListener
	{
		@NonNull public MYTTourStop getTourStop();
		@NonNull public List<? extends MYTPagerImage> getImages();
		public int getIndex();
		public void onSlideshowComplete();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		//Inflate the view
		View view = inflater.inflate(R.layout.gallery_slideshow_fragment, container, false);
		mImagePager = (MYTImagePager) view.findViewById(R.id.photo_pager);
		mAudioView = (MYTTourStopAudioView) view.findViewById(R.id.audio_view);
		mImagePager.hidePagerIndicator();
		mImagePager.disablePaging();
		mAudioView.hideTranscriptButton();
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		super.setRetainInstance(true);

		//Permit the activity to communicate with the fragment.
		if (getActivity() instanceof FragmentListener)
			mFragmentListener = (FragmentListener) getActivity();

		mTourStop = mFragmentListener.getTourStop();

		//Filter out non-attachments, non-images and attachments missing slideshow sync data
		mImages.clear();
		// Keeps only non-video tour stop attachments whose sync start time is non-null and at
		// least zero. Other images, and those lacking sync data, never appear in the slideshow.
		for (MYTPagerImage pagerImage : mFragmentListener.getImages())
		{
			if (!pagerImage.isVideo() && pagerImage instanceof MYTTourStopAttachment)
			{
				MYTTourStopAttachment tourStopAttachment = (MYTTourStopAttachment) pagerImage;
				if (tourStopAttachment.getSlideshowSyncStartTime() != null && tourStopAttachment.getSlideshowSyncStartTime() >= 0)
					mImages.add(tourStopAttachment);
			}
		}

		//Sort the images
		Collections.sort(mImages, new Comparator<MYTTourStopAttachment>()
		{
			@Override
			public int compare(MYTTourStopAttachment lhs, MYTTourStopAttachment rhs)
			{
				// Null start times sort last. The filter above already drops them, so this only
				// guards the comparator.
				if (lhs.getSlideshowSyncStartTime() == null)
					return rhs.getSlideshowSyncStartTime() == null ? 0 : 1;
				else if (rhs.getSlideshowSyncStartTime() == null)
					return -1;
				return lhs.getSlideshowSyncStartTime().compareTo(rhs.getSlideshowSyncStartTime());
			}
		});

		//Set photos
		mImagePager.setPhotos(mImages, 0, mTourStop);

		//Setup the audio playback
		mMediaPlayerMixin = MYTApplication.getMediaPlayerMixin();
		mAudioView.setAudioData(mTourStop);
		mMediaPlayerMixin.setAudioView(mAudioView);
		mAudioView.setColors();
		mViewsInitialised = true;
	}

	@Override
	public void onStart()
	{
		super.onStart();

		//Setup the listener for the audio time ticks
		mMediaPlayerMixin.addTickListener(this);

		//Update the currently-displayed image based on media position
		updateCurrentItemForMediaPosition();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		//Remove tick listeners
		if (mMediaPlayerMixin != null)
			mMediaPlayerMixin.removeTickListener(this);
	}

	@Override
	public void onTick()
	{
		//We're only concerned about position changes, so return if the media isn't playing
		if (!mMediaPlayerMixin.getMediaPlayer().isPlaying())
			return;

		//Update the currently-displayed image based on media position
		updateCurrentItemForMediaPosition();
	}

	@Override
	public void onCompleted()
	{
		mFragmentListener.onSlideshowComplete();
	}

	private void updateCurrentItemForMediaPosition()
	{
		//Get the seconds-precision time for the media player
		int currentPositionMS = mMediaPlayerMixin.getMediaPlayer().getCurrentPosition();
		// Integer division truncates, e.g. 12999 ms gives 12 s, so an image with start time 13
		// shows only from 13000 ms.
		int currentPositionSeconds = currentPositionMS / 1000;

		//Find the image to show.  This is based on which slideshowSyncStartTime is greater than or less than the current playback time.
		int imageIndexToShow = -1;
		// mImages is sorted by start time, so the last index whose start time is at or before the
		// current second wins, and the loop stops at the first later one. For start times 0, 10,
		// 20 at 15 s, index 1 is shown.
		for (int x = 0; x < mImages.size(); x++)
		{
			Integer syncStartTime = mImages.get(x).getSlideshowSyncStartTime();
			if (syncStartTime == null)
				continue;

			if (syncStartTime <= currentPositionSeconds)
			{
				imageIndexToShow = x;
			}
			else if (syncStartTime > currentPositionSeconds)
			{
				break;
			}
		}

		//If there's an image to show, show it.
		//Otherwise hide it because there's no image that should be showing at this time.
		if (imageIndexToShow != -1)
		{
			mImagePager.setVisibility(View.VISIBLE);
			// Skips setCurrentItem when already on the target, since this runs on every tick while
			// playing.
			if (mImagePager.getCurrentItem() != imageIndexToShow)
				mImagePager.setCurrentItem(imageIndexToShow);
		}
		else
		{
			mImagePager.setVisibility(View.GONE);
		}
	}
}
