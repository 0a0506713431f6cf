package com.alsanix.android.data;

/**
 * A page of the image pager / gallery: a tour stop attachment or a collection media object.
 */
public interface MYTPagerImage {

    /**
     * True when the page plays a video rather than showing an image.
     */
    boolean isVideo();
}
