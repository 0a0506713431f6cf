package com.alsanix.android.util;

import android.text.SpannableStringBuilder;
import android.text.Spanned;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Builds styled text: a span pushed applies to all text appended until it is popped, so spans nest.
 * build() closes the spans still open.
 */
public class MYTTruss {

    private final SpannableStringBuilder mBuilder = new SpannableStringBuilder();
    private final Deque<OpenSpan> mOpenSpans = new ArrayDeque<>();

    public MYTTruss append(String text) {
        mBuilder.append(text);
        return this;
    }

    /**
     * Starts a span (e.g. a ForegroundColorSpan) at the current end of the text.
     */
    public MYTTruss pushSpan(Object span) {
        mOpenSpans.push(new OpenSpan(mBuilder.length(), span));
        return this;
    }

    /**
     * Ends the span pushed last at the current end of the text.
     */
    public MYTTruss popSpan() {
        // ArrayDeque.pop throws NoSuchElementException when no span is open, so every pop needs an
        // earlier push.
        OpenSpan openSpan = mOpenSpans.pop();
        // EXCLUSIVE at the end keeps text appended after this pop outside the span.
        mBuilder.setSpan(openSpan.mSpan, openSpan.mStart, mBuilder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return this;
    }

    public CharSequence build() {
        while (!mOpenSpans.isEmpty()) {
            // Innermost spans close first; each ends at the current end of the text.
            popSpan();
        }
        // The builder itself is returned, so later appends to this Truss change the returned text.
        return mBuilder;
    }

    private static class OpenSpan {
        private final int mStart;
        private final Object mSpan;

        OpenSpan(int start, Object span) {
            mStart = start;
            mSpan = span;
        }
    }
}
