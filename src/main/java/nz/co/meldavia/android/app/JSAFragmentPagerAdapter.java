package nz.co.meldavia.android.app;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * Base for the pager adapters of fragments: each page is a fragment made once by getItem and kept by the fragment
 * manager while the pager lives.
 */
public abstract class JSAFragmentPagerAdapter extends FragmentPagerAdapter {

    public JSAFragmentPagerAdapter(FragmentManager fragmentManager) {
        // Subclasses supply getItem and getCount; this manager holds the page fragments.
        super(fragmentManager);
    }
}
