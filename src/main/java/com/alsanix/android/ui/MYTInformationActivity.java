/*
 * Shows one app page, received as a serializable extra, with an up button in the toolbar, and
 * hands the page to MYTInformationPageFragment through getAppPage. Opening a child page starts
 * another instance of this same activity, so nested pages stack and Back walks up through them one
 * at a time.
 */
package com.alsanix.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.MenuItem;

import butterknife.ButterKnife;

import com.alsanix.android.R;
import com.alsanix.android.eo.object.MYTAppPage;
import com.alsanix.android.ui.information.MYTInformationPageFragment;

/**
 * An activity to display an {@link MYTAppPage}
 */
public class MYTInformationActivity extends MYTAbstractActivity implements MYTInformationPageFragment.FragmentListener {

    private static final String PAGE_EXTRA = "page_extra";

    private MYTAppPage mPage;

    /**
     * start an instance of this activity for the specified {@link MYTAppPage}
     */
    public static Intent startActivity(Activity activity, MYTAppPage page) {
        Intent intent = new Intent(activity, MYTInformationActivity.class);
        intent.putExtra(PAGE_EXTRA, page);
        activity.startActivity(intent);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.information_activity);
        ButterKnife.bind(this, this);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // A missing page fails fast here, so getAppPage never has to return null.
        mPage = (MYTAppPage) getIntent().getSerializableExtra(PAGE_EXTRA);
        if (mPage == null) {
            throw new IllegalStateException("Cannot start MYTInformationActivity without an app page");
        }
        setTitle(mPage.mTitle);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up finishes the activity, returning to whichever screen started it, which may be a
            // parent information page.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    // region MYTInformationPageFragment.FragmentListener
    @NonNull
    @Override
    public MYTAppPage getAppPage() {
        return mPage;
    }

    @Override
    public void showChildInfoPage(@NonNull MYTAppPage page) {
        // Each child page gets a fresh activity on top of this one instead of replacing the
        // content here.
        MYTInformationActivity.startActivity(this, page);
    }
    // endregion
}
