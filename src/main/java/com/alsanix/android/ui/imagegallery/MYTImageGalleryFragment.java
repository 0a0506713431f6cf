/*
 * Shows a pager of images supplied by the host activity. Once the activity exists, the fragment
 * asks it, through FragmentListener, for the tour stop, collection item, image list and starting
 * index, stores them, then passes the images, index and tour stop to the pager inflated in
 * onCreateView.
 */
package com.alsanix.android.ui.imagegallery;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alsanix.android.R;
import com.alsanix.android.data.MYTPagerImage;
import com.alsanix.android.eo.database.model.MYTDbCollectionItem;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.ui.widgets.MYTImagePager;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment for displaying images in the photo gallery
 */
public class MYTImageGalleryFragment extends Fragment
{
	//Fragment
	private FragmentListener mFragmentListener;
	private boolean mViewsInitialised;

	//State
	private ArrayList<? extends MYTPagerImage> mImages;
	private int mIndex;

	//Views
	private MYTImagePager mImagePager;

	private MYTTourStop mTourStop;
	private MYTDbCollectionItem mCollectionItem;

	public interface FragmentListener
	{
		public MYTTourStop getTourStop();
		public MYTDbCollectionItem getCollectionItem();
		public List<? extends MYTPagerImage> getImages();
		public int getIndex();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		//Inflate the view
		View view = inflater.inflate(R.layout.photogallery_fragment, container, false);
		mImagePager = (MYTImagePager) view.findViewById(R.id.photo_pager);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Keeps this fragment instance across activity configuration changes.
		super.setRetainInstance(true);

		//Permit the activity to communicate with the fragment.
		if (getActivity() instanceof FragmentListener)
			mFragmentListener = (FragmentListener) getActivity();

		// The host activity must implement FragmentListener; these calls rely on it.
		mTourStop = mFragmentListener.getTourStop();
		mCollectionItem = mFragmentListener.getCollectionItem();
		// The cast requires getImages to return an ArrayList; any other List type throws
		// ClassCastException.
		mImages = (ArrayList<? extends MYTPagerImage>) mFragmentListener.getImages();
		mIndex = mFragmentListener.getIndex();
		setImages();
		mViewsInitialised = true;
	}

	/**
	 * Reads the stored images, index and tour stop, so it needs onCreateView and the fetches in
	 * onActivityCreated to have run first.
	 */
	public void setImages()
	{
		mImagePager.setPhotos(mImages, mIndex, mTourStop);
	}
}
