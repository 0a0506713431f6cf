/*
 * Serializable holder pairing a language string with a list of pages; it keeps the given list
 * reference rather than a copy.
 */
package com.alsanix.android.eo.object;

import java.io.Serializable;
import java.util.List;

public class MYTAppPageParent implements Serializable {

    private static final long serialVersionUID = -716458075712716635L;

    public String mLanguage;

    public List<MYTAppPage> mPages;

    public MYTAppPageParent(final String language, final List<MYTAppPage> pages) {

        mLanguage = language;
        mPages = pages;
    }
}
