package com.alsanix.android.ui.tourstop;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.eo.object.MYTTourStopAttachment;
import com.alsanix.android.ui.MYTViewLinkActivity;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTGoogleAnalyticsUtil;
import com.alsanix.android.util.MYTTextUtil;
import com.alsanix.android.util.MYTTourUtil;
import com.alsanix.android.util.MYTUtil;

import java.util.List;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;

import org.lucasr.twowayview.TwoWayView;

/**
 * Shows one tour stop: title, HTML body, image scroller, audio view and a list of sub-stops. The
 * hosting activity should implement FragmentListener, because several methods call
 * mFragmentListener without a null check.
 */
public class MYTTourStopFragment
        extends Fragment
        implements JSAOnEventListener<JSAPropertyChangeEvent>
{
    // #########################################################################
    // Constants
    // #########################################################################

    // The key to store/retrieve the MYTTourStop object in the arguments bundle.
    private static final String TOUR_STOP_EXTRA = "tour_stop_extra";

    // #########################################################################
    // Private Properties
    // #########################################################################

    // UI Widgets.
    private TextView mBodyTextView;

    /**
     * Root view whose background is set from the tour colour palette in recolorViews().
     */
    private View mParentContainer;

    // Listview
    private TwoWayView mImageListView;
    /**
     * Optional parent of the image scroller; it is null-checked before its background is coloured.
     */
    private FrameLayout mImageListViewParent;

    // Image scroller adapter
    private MYTTourStopImageScrollerAdapter mImageScrollerAdapter;

    // Audio stuff
    private MYTTourStopAudioView mAudioView;

    // Additional Sections (substops)
    private ListView mAdditionalSectionsListView;
    private LinearLayout mAdditionalSectionsLayout;
    private MYTTourStopAdditionalSectionsAdapter mAdditionalSectionsAdapter;
    private TextView mAdditionalSectionsTextView;

    private View mAdditionalSectionsDelimiterTop;
    private View mAdditionalSectionsDivider;

    // Title
    private TextView mTitleTextView;

    // The tourstop
    private MYTTourStop mTourStop;

    /**
     * Sub-stops of mTourStop, taken in onActivityCreated; an empty or null list hides the
     * additional sections header and divider.
     */
    private List<MYTTourStop> mSubStops;

    // FragmentListener
    private FragmentListener mFragmentListener;

    // A flag that indicates whether the views have been initialised
    private boolean mViewsInitialised;

    // Flag that indicates if this is a substop.
    private boolean mIsSubStop;

    // #########################################################################
    // Static Constructors
    // #########################################################################

    public static MYTTourStopFragment newInstance(MYTTourStop tourStop)
    {
        // Debug builds log the name of the current method.
        if (MYTApplication.isDebugging())
        {
            JSALogUtil.currentMethod();
        }

        // The stop travels in the arguments bundle as a Parcelable, so it is still available when
        // the system recreates the fragment with its saved arguments.
        final Bundle args = new Bundle();
        final MYTTourStopFragment instance = new MYTTourStopFragment();

        // Pass the tour stop via the arguments bundle
        args.putParcelable(TOUR_STOP_EXTRA, tourStop);

        // Set the fragment's arguments
        instance.setArguments(args);

        return instance;
    }

    // #########################################################################
    // Inherited Methods
    // #########################################################################

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        if (MYTApplication.isDebugging())
        {
            JSALogUtil.currentMethod();
        }

        View view = inflater.inflate(R.layout.tourstop_fragment, container,
                false);

        // Container
        mParentContainer = view.findViewById(R.id.parent_container);

        // Listview
        mImageListView = (TwoWayView)view.findViewById(R.id.tourstop_imagelist);
        mImageListViewParent = (FrameLayout)view.findViewById(R.id.tourstop_imagelist_parent);

        // Audio Player
        mAudioView = (MYTTourStopAudioView)view.findViewById(R.id.tourstop_audioview);

        // TextViews
        mTitleTextView = (TextView)view.findViewById(R.id.tourstop_title_textview);
        mBodyTextView = (TextView)view.findViewById(R.id.tourstop_body_textview);

        // Additional Sections Header
        mAdditionalSectionsLayout = (LinearLayout)view.findViewById(R.id.tourstop_additional_sections);
        mAdditionalSectionsTextView = (TextView)view.findViewById(R.id.tourstop_additional_sections_textview);
        mAdditionalSectionsListView = (ListView)view.findViewById(R.id.tourstop_listview);

        mAdditionalSectionsDelimiterTop = view.findViewById(R.id.tourstop_additional_sections_top_delimiter);

        // May be absent from the layout, so it is checked for NULL in the code.
        mAdditionalSectionsDivider = view.findViewById(R.id.tourstop_divider_right);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        if (MYTApplication.isDebugging())
        {
            JSALogUtil.currentMethod();
        }

        super.onActivityCreated(savedInstanceState);

        // The instance is retained across configuration changes, so mTourStop keeps its value and
        // the arguments are only read while it is still null.
        super.setRetainInstance(true);

        // Set the listener, we do a check to see if our activity is implementing
        // the expected interface
        if (getActivity() instanceof FragmentListener)
        {
            // When the activity does not implement FragmentListener, mFragmentListener stays null
            // and the calls to it below would throw.
            mFragmentListener = (FragmentListener)getActivity();
        }

        // Retrieve tourstop from the arguments bundle if not already set
        if (mTourStop == null)
        {
            if ((getArguments() != null) &&
                    (getArguments().get(TOUR_STOP_EXTRA) != null))
            {
                mTourStop = (MYTTourStop)getArguments().get(TOUR_STOP_EXTRA);
            }
        }

        // Assumes a stop was supplied through newInstance; without one mTourStop is still null
        // here and this line throws.
        mIsSubStop = mTourStop.isSubStop();

        // Set up the image scroller
        if (mImageListView != null)
        {
            // Image listview
            final List<MYTTourStopAttachment> images = mTourStop.getTourStopImages();
            mImageScrollerAdapter = new MYTTourStopImageScrollerAdapter(
                    getActivity(), images, mTourStop
            );
            mImageListView.setAdapter(mImageScrollerAdapter);
            mImageListView.setOnItemClickListener(new ImageScrollerItemClicked());
            mImageListView.setVisibility(JSAArrayUtil.isEmpty(images) ?
                    View.GONE : View.VISIBLE
            );

            // The listener sizes the scroller from its images; this runs even when the list is
            // empty and the scroller is hidden.
            mFragmentListener.resizeListViewBasedOnChildren(mImageListView,
                    images
            );

            mImageListView.setHorizontalScrollBarEnabled(false);
        }

        // Hide/Show the additional sections header
        mSubStops = mTourStop.getSubStops();

        // The header is hidden when there are no sub-stops, and shown for one or more.
        mAdditionalSectionsLayout.setVisibility(JSAArrayUtil.isEmpty(mSubStops) ?
                View.GONE : View.VISIBLE
        );

        if (mAdditionalSectionsDivider != null)
        {
            mAdditionalSectionsDivider.setVisibility(JSAArrayUtil.isEmpty(mSubStops) ?
                    View.GONE : View.VISIBLE
            );
        }

        // Additional Sections listview
        mAdditionalSectionsListView.setOnItemClickListener(
                new AdditionalSectionsItemClicked()
        );
        // Single choice mode keeps the tapped sub-stop row marked as selected.
        mAdditionalSectionsListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mAdditionalSectionsAdapter = new MYTTourStopAdditionalSectionsAdapter(
                getActivity(), mSubStops
        );
        mAdditionalSectionsListView.setAdapter(mAdditionalSectionsAdapter);

        // The Google Analytics screen is only sent from here on tablets, and
        // only on first creation
        if ((savedInstanceState == null) &&
                (MYTUtil.isTablet()))
        {
            // A null savedInstanceState means the first creation, so a rotation or other
            // recreation does not record a second screen view.
            sendGAScreen();
        }

        // At this point the views have been inflated. We need a flag that
        // tells us we can call methods that update them.
        mViewsInitialised = true;

        // Colours are applied once the views are flagged as ready; if the palette is not loaded
        // yet, onEvent applies them later.
        recolorViews();
    }

    @Override
    public void onStart()
    {
        if (MYTApplication.isDebugging())
        {
            JSALogUtil.currentMethod();
        }

        super.onStart();

        // Register event listeners
        MYTApplication.getApplicationModel().registerListener(this);

        // On the first start this can run before onActivityCreated, so updateView returns early
        // until mViewsInitialised is set.
        updateView();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Unregister event listeners
        MYTApplication.getApplicationModel().unregisterListener(this);
    }

    @Override
    public void onResume()
    {
        if (MYTApplication.isDebugging())
        {
            JSALogUtil.currentMethod();
        }

        super.onResume();
    }

    // #########################################################################
    // Private Methods
    // #########################################################################

    /**
     * Sends the screen view for this tour stop to Google Analytics.
     */
    private void sendGAScreen()
    {
        // A sub-stop path needs the parent's version group id; without it nothing is sent instead
        // of a partial path.
        if (mTourStop == null)
        {
            return;
        }

        final MYTTour tour = mFragmentListener.getTour();

        if (tour == null)
        {
            return;
        }

        if (mIsSubStop)
        {
            final Integer parentVersionGroupId = mTourStop.getParentStopVersionGroupId();

            if (parentVersionGroupId == null)
            {
                return;
            }

            // Send the screen to Google Analytics with a formatted string
            MYTGoogleAnalyticsUtil.sendScreen(getActivity(),
                    String.format(
                            "/app/%s/tour/%s/point/%s/nested/%s [%s|%s (navigate)]",
                            // app id & tour version group id
                            getString(R.string.app_id),
                            mTourStop.getTourVersionGroupId(),
                            // parent point version group id
                            parentVersionGroupId,
                            // point version group id
                            mTourStop.getVersionGroupId(),
                            // tour title, tour stop title
                            tour.mName, mTourStop.getName()
                    )
            );
        }
        else
        {
            MYTGoogleAnalyticsUtil.sendScreen(getActivity(),
                    String.format("/app/%s/tour/%s/point/%s [%s|%s (navigate)]",
                            // app id
                            getString(R.string.app_id),
                            // tour version group id
                            mTourStop.getTourVersionGroupId(),
                            // pt version group id
                            mTourStop.getVersionGroupId(),
                            // tour title, tour stop title
                            tour.mName, mTourStop.getName()
                    )
            );
        }
    }

    /**
     * Fills the text, the additional sections title and the audio data. It is called from onStart,
     * so it runs again each time the fragment becomes visible.
     */
    private void updateView()
    {
        // Nothing to update until the fragment is added and its views are set up
        if ((!isAdded()) || (!mViewsInitialised))
        {
            return;
        }

        // Set titles
        mTitleTextView.setText(mTourStop.getName());

        constructBodyText();

        // Init the Additional sections title.
        final String noSubsTitle = MYTTourUtil.AdditionalSectionsLabel.getTitleForLabel(
                mTourStop.getAdditionalSectionsLabel(), getContext()
        );

        // Set the Additional Sections title
        mAdditionalSectionsTextView.setText(noSubsTitle);
        // An empty label hides the title view completely instead of leaving a blank row.
        mAdditionalSectionsTextView.setVisibility(TextUtils.isEmpty(noSubsTitle) ?
                View.GONE : View.VISIBLE
        );

        // Audio Player
        if (mAudioView != null)
        {
            mAudioView.setAudioData(mTourStop);
        }

        // Ensure the correct audio player is showing/hiding
        mFragmentListener.attachAudioView();
    }

    /**
     * Builds the body text from the subtitle, directions and description.
     */
    private void constructBodyText()
    {
        // Construct the body text
        final StringBuilder bodyBuilder = new StringBuilder();

        // Fields are joined as HTML paragraphs in a fixed order: bold subtitle, italic directions,
        // then the description. Field text is inserted without escaping, so markup inside it is
        // rendered.
        if (mTourStop.hasSubtitle())
        {
            bodyBuilder.append("<p><b>");
            bodyBuilder.append(mTourStop.getSubtitle());
            bodyBuilder.append("</b></p>");
        }

        if (mTourStop.hasDirections())
        {
            bodyBuilder.append("<p><i>");
            bodyBuilder.append(mTourStop.getDirections());
            bodyBuilder.append("</i></p>");
        }

        if (mTourStop.hasDescription())
        {
            bodyBuilder.append("<p>");

            bodyBuilder.append(mTourStop.getPointDescription());
            bodyBuilder.append("</p>");
        }

        // List tags are renamed before parsing so the custom tag handler receives them and draws
        // them as bullets.
        final Spanned body = Html.fromHtml(
                MYTTextUtil.UnorderedListTagHandler.replaceDefaultTags(
                        bodyBuilder.toString()
                ),
                null,
                new MYTTextUtil.UnorderedListTagHandler()
        );

        // Start with a SpannableStringBuilder
        final SpannableStringBuilder builder = new SpannableStringBuilder(body);

        // Search for all URL spans in the string
        final URLSpan[] urls = builder.getSpans(0, body.length(), URLSpan.class);

        // Loop through and for each URL span, make it a clickable span
        for (final URLSpan span : urls)
        {
            makeLinkClickable(builder, span);
        }

        // Set the text to the SpannableStringBuilder
        mBodyTextView.setText(builder);

        // Set the body text movement to active
        mBodyTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // The preference is stored as a string. If it is unset, the fallback is the resource id of
        // normal_text, not its value, so no size compares equal and the medium size is used. A
        // value that is not a number throws NumberFormatException.
        Integer prefsTextSize = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(
                MYTApplication.getContext()
        ).getString(
                "text_size_preference",
                String.valueOf(R.integer.normal_text))
        );

        // Medium is the default for any value that is neither small nor large.
        int newSize = R.dimen.application_text_medium;

        // Integer is compared with int here, so it is unboxed and compared by value rather than by
        // reference.
        if (prefsTextSize == getResources().getInteger(R.integer.small_text))
        {
            newSize = R.dimen.application_text_small;
        }
        else
        {
            if (prefsTextSize == getResources().getInteger(R.integer.large_text))
            {
                newSize = R.dimen.application_text_large;
            }
        }

        // getDimension returns pixels and setTextSize expects sp, so dividing by the density
        // converts the value. For example, 32px at density 2.0 gives 16.
        mBodyTextView.setTextSize(getResources().getDimension(newSize) /
                getResources().getDisplayMetrics().density
        );
    }

    /**
     * Replaces a URL span with a ClickableSpan covering the same text, which
     * opens the link inside the app (or in the browser for YouTube links).
     *
     * @param strBuilder The SpannableStringBuilder containing the text with the URL span.
     * @param span       The original URLSpan
     */
    protected void makeLinkClickable(SpannableStringBuilder strBuilder,
                                     final URLSpan span)
    {
        // Leave 'mailto' and 'tel' links as they are
        if ((span.getURL().startsWith("mailto")) ||
                (span.getURL().startsWith("tel")))
        {
            return;
        }

        // The start, end and flags are read before the URLSpan is removed, so the new span covers
        // exactly the same text.
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan()
        {
            @Override
            public void onClick(View view)
            {
                if (MYTApplication.isDebugging())
                {
                    // Debug builds show the tapped URL as a toast.
                    Toast.makeText(getActivity(), span.getURL(), Toast.LENGTH_SHORT).show();
                }

                // YouTube links are opened in the browser
                if (span.getURL().contains("youtube") ||
                        span.getURL().contains("youtu.be"))
                {
                    // A URL containing "youtube" or "youtu.be" anywhere, including in its query
                    // string, counts as a YouTube link.
                    MYTUtil.openUrlInBrowser(span.getURL());
                }
                else
                {
                    MYTViewLinkActivity.startActivity(
                            getActivity(), span.getURL(), true
                    );
                }
            }
        };

        // The clickable span is added before the URLSpan is removed, so the text never has neither
        // span. Without the removal, both spans would handle the tap.
        strBuilder.setSpan(clickable, start, end, flags);

        strBuilder.removeSpan(span);
    }

    private class ImageScrollerItemClicked
            implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id)
        {
            // The position is the index in the stop's image list, because the adapter holds that
            // list unchanged.
            mFragmentListener.imageScrollerItemClicked(position);
        }
    }

    private class AdditionalSectionsItemClicked
            implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id)
        {
            // The position indexes mSubStops in the order the adapter shows them.
            mFragmentListener.goToSubStop(mTourStop, position);
        }
    }

    private void recolorViews()
    {
        if (MYTApplication.isDebugging())
        {
            JSALogUtil.currentMethod();
        }

        // The palette can be null before the tour colours finish loading. In that case nothing is
        // recoloured here and onEvent runs this again.
        final MYTColorPalette tourColors = MYTApplication.getApplicationModel().getTourColorPalette(
                false, mFragmentListener.getTour()
        );

        if ((tourColors == null) ||
                (!mViewsInitialised))
        {
            return;
        }

        mAdditionalSectionsListView.setDivider(tourColors.getDividerStyle());
        // The height is 1 pixel; setting it after setDivider keeps the line thin whatever the
        // drawable's own height is.
        mAdditionalSectionsListView.setDividerHeight(1);

        mAdditionalSectionsDelimiterTop.setBackgroundColor(tourColors.getDividerColor());

        if (mAdditionalSectionsDivider != null)
        {
            mAdditionalSectionsDivider.setBackgroundColor(tourColors.getDividerColor());
        }

        mParentContainer.setBackgroundColor(tourColors.getBackgroundColor());

        mTitleTextView.setTextColor(tourColors.getTextColor());
        mBodyTextView.setTextColor(tourColors.getTextColor());
        mBodyTextView.setLinkTextColor(tourColors.getLinkColor());

        mAdditionalSectionsTextView.setTextColor(tourColors.getTextColor());

        if (mAudioView != null)
        {
            mAudioView.setColors();
        }

        if (mImageListViewParent != null)
        {
            mImageListViewParent.setBackgroundColor(tourColors.getImageScrollerBackground());
        }
    }

    // #########################################################################
    // Inherited Methods
    // #########################################################################

    @Override
    public void onEvent(JSAPropertyChangeEvent event)
    {
        // Only the colours-loaded event matters here; all other property changes are ignored.
        if (event.getPropertyName().equals("event_tour_colors_loaded"))
        {
            recolorViews();
        }
    }

    /**
     * Implemented by the hosting activity. It owns navigation, the audio player and the current
     * tour.
     */
    public interface FragmentListener
    {
        void backToTourList();

        void attachAudioView();

        void imageScrollerItemClicked(int position);

        MYTTour getTour();

        void goToSubStop(MYTTourStop tourStop, int position);

        void resizeListViewBasedOnChildren(TwoWayView listView,
                                           List<MYTTourStopAttachment> data);
    }

    // #########################################################################
    // Getters
    // #########################################################################

    public MYTTourStop getTourStop()
    {
        return mTourStop;
    }

    public MYTTourStopAudioView getAudioView()
    {
        return mAudioView;
    }
}
