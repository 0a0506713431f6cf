/*
 * Builds the download address and local zip path for a tour, and maps English section labels to
 * localised titles. getDownloadUrl appends the tour id and a package segment to a base server URL.
 * latestNormativeTourFile names the file after the tour's version group inside the tours storage
 * folder. The nested enum pairs each English id with a string resource, and its lookup falls back
 * to the additional sections title for unmatched labels.
 */
package com.alsanix.android.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;

import com.alsanix.android.R;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.server.MYTServerRequestUtil;

import java.io.File;
import java.io.IOException;

import okhttp3.HttpUrl;

/**
 * Utility methods and enums for working with tours.
 */
public class MYTTourUtil {

    public static String getDownloadUrl(MYTTour tour) {
        // addPathSegments splits on slashes, so the path ends up as api/v2/tours/{mID}/v1_package;
        // for example, mID 42 gives .../api/v2/tours/42/v1_package.
        HttpUrl.Builder downloadUrlBuilder = MYTServerRequestUtil.serverUrl("https://service.example").newBuilder()
                .addPathSegments("api/v2/tours")
                .addPathSegment(String.valueOf(tour.mID))
                .addPathSegment("v1_package");
        return downloadUrlBuilder.build().toString();
    }

    public static File latestNormativeTourFile(MYTTour tour) throws IOException {
        // The name is keyed on mVersionGroupID, not mID, so tours sharing a version group resolve
        // to the same file; for example, group 7 gives tour_7.zip.
        String fileName = String.format("tour_%d.zip", tour.mVersionGroupID);
        return new File(MYTFileUtil.getToursStorageFolder() + File.separator + fileName);
    }

    /**
     * Labels of additional sections, mapped from their English ids to localised titles.
     * Unknown ids fall back to the additional sections title.
     */
    public enum AdditionalSectionsLabel {
        ADDITIONAL_SECTIONS("Additional sections", R.string.tourstop_additional_sections),
        MORE_INFORMATION("More information", R.string.tourstop_more_information),
        FURTHER_READING("Further reading", R.string.tourstop_further_reading),
        QUIZ("Quiz", R.string.tourstop_quiz),
        THE_ANSWER_IS("The answer is...", R.string.tourstop_the_answer_is);

        /**
         * The English label is compared with equals, so matching is exact and case-sensitive.
         */
        @NonNull private final String mId;
        @StringRes private final int mStringRes;

        AdditionalSectionsLabel(@NonNull String id, @StringRes final int labelStringRes) {
            mId = id;
            mStringRes = labelStringRes;
        }

        @NonNull
        private String getId() {
            return mId;
        }

        @StringRes
        private int getStringRes() {
            return mStringRes;
        }

        @Nullable
        public static String getTitleForLabel(@Nullable String label, @NonNull Context context) {
            // A null label yields null rather than the fallback title.
            if (label == null) return null;

            if (label.equals(ADDITIONAL_SECTIONS.getId())) {
                return context.getString(ADDITIONAL_SECTIONS.getStringRes());
            } else if (label.equals(MORE_INFORMATION.getId())) {
                return context.getString(MORE_INFORMATION.getStringRes());
            } else if (label.equals(FURTHER_READING.getId())) {
                return context.getString(FURTHER_READING.getStringRes());
            } else if (label.equals(QUIZ.getId())) {
                return context.getString(QUIZ.getStringRes());
            } else if (label.equals(THE_ANSWER_IS.getId())) {
                return context.getString(THE_ANSWER_IS.getStringRes());
            }

            // A label matching none of the five ids, such as "Quiz " with a trailing space, gets
            // the additional sections title.
            return context.getString(ADDITIONAL_SECTIONS.getStringRes());
        }
    }

}
