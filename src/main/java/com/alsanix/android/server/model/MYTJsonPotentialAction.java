package com.alsanix.android.server.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.alsanix.android.data.MYTPotentialAction;

/**
 * Data model representing a potential action of a collection item, able to be parsed using Jackson
 *
 */
public class MYTJsonPotentialAction implements MYTPotentialAction {

    /**
     * No Java name can hold "@", so the key is mapped here; getType returns the value as sent.
     */
    @JsonProperty("@type")
    private String type;

    @JsonProperty("url")
    private String url;


    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getUrl() {
        return url;
    }

}
