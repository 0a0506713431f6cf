package com.alsanix.android.ui.information;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTAppPage;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTUtil;

import java.util.List;

import nz.co.meldavia.android.widget.adapter.JSACustomArrayAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomRowWrapper;

/**
 * An adapter that renders rows to display a page title.
 */
public class MYTInformationAdapter extends JSACustomArrayAdapter<MYTAppPage, MYTInformationAdapter.SectionWrapper>
{
	private final List<MYTAppPage> mPages;
	private final ListView mListView;

	public MYTInformationAdapter(Context context, @NonNull List<MYTAppPage> pages, @NonNull ListView listView)
	{
		// Two row layouts give two view types: full rows for top-level pages and small indented
		// rows for child pages.
		super(SectionWrapper.class, context, new int[] {R.layout.information_row, R.layout.information_row_small}, pages);
		mPages = pages;
		mListView = listView;
	}

	@Override
	protected void updateRow(SectionWrapper sectionWrapper, MYTAppPage appPage)
	{
		sectionWrapper.mTextView.setText(appPage.mTitle);
	}

	@Override
	public int getItemViewType(int position)
	{
		//On a tablet, we may have a subpage in the list. We'll show that indented.
		if (getItem(position).isChildPage())
			return getItemViewTypeIds().indexOf(R.layout.information_row_small);
		return getItemViewTypeIds().indexOf(R.layout.information_row);
	}

	@Override
	public MYTAppPage getItem(int position)
	{
		//We may need to accommodate a subpage on tablets
		if (!MYTUtil.isTablet())
			return mPages.get(position);

		//If nothing is checked, treat the position as is; otherwise the checked page's children follow it
		int index = mListView.getCheckedItemPosition();
		// getCheckedItemPosition returns a negative value when nothing is checked, so the
		// positions map straight through.
		if (index < 0)
			return super.getItem(position);
		MYTAppPage parentPage = mPages.get(index);
		if (position > index && position <= index + parentPage.getChildPages().size())
			return parentPage.getChildPages().get(position - index - 1);
		// Positions after the inserted children shift back by the child count to reach the
		// underlying page.
		if (position > index)
			return super.getItem(position - parentPage.getChildPages().size());
		return super.getItem(position);
	}

	@Override
	public int getCount()
	{
		//On a phone, just return the number of pages.
		//On a tablet, return the page count + any subpages
		int count = super.getCount();
		if (!MYTUtil.isTablet())
			return count;

		int index = mListView.getCheckedItemPosition();
		if (index < 0)
			return count;
		// Must match getItem's mapping: one extra row per child of the checked page.
		return count + mPages.get(index).getChildPages().size();
	}

	public static class SectionWrapper extends JSACustomRowWrapper
	{
		private final TextView mTextView;
		private final ImageView mRightImageView;

		public SectionWrapper(View row)
		{
			super(row);

			//Get references to the views
			mTextView = (TextView) row.findViewById(R.id.title_textview);
			mRightImageView = (ImageView) row.findViewById(R.id.right_imageview);

			//Apply the colours, keeping the row's padding
			int initialPaddingLeft = row.getPaddingLeft();
			int initialPaddingRight = row.getPaddingRight();
			int initialPaddingBottom = row.getPaddingBottom();
			int initialPaddingTop = row.getPaddingTop();
			MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getColorPalette();
			mTextView.setTextColor(colorPalette.getTextColor());
			row.setBackgroundDrawable(colorPalette.getDefaultBackgroundColorSelector());
			row.setPadding(initialPaddingLeft, initialPaddingTop, initialPaddingRight, initialPaddingBottom);
			mRightImageView.setImageDrawable(colorPalette.getRightArrowIcon());
		}
	}
}
