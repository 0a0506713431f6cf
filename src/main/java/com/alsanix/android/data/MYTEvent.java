/*
 * Read-only view of an event in which only location, offer and the parsed start date may be null,
 * while name, organizer, description, URL and the start date text are declared non-null.
 */
package com.alsanix.android.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Date;

/**
 * <p>
 * A model interface representing a basic scheduled event.
 * </p>
 */
public interface MYTEvent {

    public @NonNull String getDescription();

    public @Nullable String getLocationAddress();

    public @Nullable String getLocationName();

    public @Nullable String getOfferName();

    public @Nullable String getOfferUrl();

    public @NonNull String getName();

    public @NonNull String getOrganizer();

    /**
     * The text form is declared non-null while the Date form below may be null, so code that needs
     * a Date has to handle null even when this text is present.
     */
    public @NonNull String getStartDate();

    public @Nullable Date getStartDateValue();

    public @NonNull String getUrl();

}
