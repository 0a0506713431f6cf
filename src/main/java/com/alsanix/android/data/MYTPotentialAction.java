package com.alsanix.android.data;

/**
 * An action offered for a collection item, e.g. a link to book or buy.
 */
public interface MYTPotentialAction {

    String getType();

    String getUrl();
}
