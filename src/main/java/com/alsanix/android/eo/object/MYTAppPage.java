/*
 * Models a page that Simple XML (ignoring unknown elements) or Jackson can fill, and that can hold
 * child pages. Children live in an insertion-ordered set. Because equals and hashCode use only
 * mId, a page whose id is already present is not added again. Pages order by position through
 * compareTo. The header image getters read a nested images object that is mapped only from JSON.
 */
package com.alsanix.android.eo.object;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "app-page", strict = false)
public class MYTAppPage implements Serializable, Comparable<MYTAppPage> {

    private static final long serialVersionUID = 4705196215757739372L;

    @Element(name = "id", required = false)
    @JsonProperty("id")
    public Integer mId;

    @Element(name = "title", required = false)
    @JsonProperty("title")
    public String mTitle;

    @Element(name = "body", required = false)
    @JsonProperty("body")
    public String mBody;

    @Element(name = "app-id", required = false)
    public Integer mAppId;

    @Element(name = "position", required = false)
    @JsonProperty("position")
    private Integer mPosition;

    @Element(name = "parent-id", required = false)
    @JsonProperty("parent_id")
    private Integer mParentId;

    /**
     * Mapped only from the JSON key images. Having no XML element, it stays null on pages read
     * from XML, and both header getters then return null.
     */
    @JsonProperty("images")
    private ImagesData mImagesData;

    private final Set<MYTAppPage> mChildPages = new LinkedHashSet<>();

    @Nullable
    public String getHeaderImagePortrait() {
        return mImagesData == null ? null : mImagesData.mHeaderPortrait;
    }

    @Nullable
    public String getHeaderImageLandscape() {
        return mImagesData == null ? null : mImagesData.mHeaderLandscape;
    }

    @NonNull
    public List<MYTAppPage> getChildPages() {
        // Returns a fresh list in the order pages were first added, so changes to it leave the set
        // untouched; callers who want position order must sort it.
        return new ArrayList<>(mChildPages);
    }

    public void setChildPages(@NonNull List<MYTAppPage> pages) {
        // Clearing first makes this a replace. If the list holds two pages with the same id, only
        // the first is kept.
        mChildPages.clear();
        mChildPages.addAll(pages);
    }

    public void addChildPage(@NonNull MYTAppPage page) {
        // Does nothing if a page with the same id is already a child.
        mChildPages.add(page);
    }

    public boolean isChildPage() {
        // A page counts as a child only when the source supplied a parent id.
        return mParentId != null;
    }

    @Nullable
    public Integer getParentId() {
        return mParentId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final MYTAppPage that = (MYTAppPage) o;
        // Equality ignores every field but mId, so two pages with the same id and different titles
        // are equal.
        return mId.equals(that.mId);
    }

    @Override
    public int hashCode() {
        return mId.hashCode();
    }

    /**
     * Orders by position; equal positions give 0, and a page without a position sorts before one
     * with a position.
     */
    @Override
    public int compareTo(@NonNull final MYTAppPage anotherPage) {
        if (mPosition == null || anotherPage.mPosition == null) {
            // For example, null against 5 gives -1, 5 against null gives 1, and null against null
            // gives 0.
            return mPosition == null ? (anotherPage.mPosition == null ? 0 : -1) : 1;
        }
        return mPosition.compareTo(anotherPage.mPosition);
    }

    private static class ImagesData implements Serializable {

        private static final long serialVersionUID = 2352932502400562023L;

        @JsonProperty("header_portrait")
        String mHeaderPortrait;

        @JsonProperty("header_landscape")
        String mHeaderLandscape;
    }
}
