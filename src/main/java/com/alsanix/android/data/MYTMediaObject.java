package com.alsanix.android.data;

import com.alsanix.android.server.model.MYTJsonThumbnailEntry;

import java.util.List;

/**
 * An image or video of a collection item.
 */
public interface MYTMediaObject {

    /**
     * The "@type" values of a media object.
     */
    enum MediaObjectTypes {
        ImageObject,
        VideoObject
    }

    /**
     * Compare this against the MediaObjectTypes names, e.g. MediaObjectTypes.VideoObject.name().
     */
    String getType();

    String getUrl();

    List<MYTJsonThumbnailEntry> getThumbnails();
}
