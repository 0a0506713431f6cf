package com.alsanix.android.local.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.j256.ormlite.dao.Dao;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.util.MYTRaygunUtil;
import com.alsanix.android.util.billing.Inventory;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;

/**
 * Copies store prices from the billing inventory onto tours, clears prices of tours no longer
 * priced, then reloads the top-level tours into the model.
 */
public class MYTUpdateToursWithInventoryPricesJob extends JSABackgroundJob.SimpleBackgroundJob<Void> {

    @Override
    public Void execute(Context context, Bundle extras, Handler handler, JSAStoppableProcess stopper) throws Exception {
        // holder for updated tours
        List<MYTTour> updatedTours = new ArrayList<>();

        // get the inventory
        Inventory inventory = MYTApplication.getApplicationModel().getInventory();
        // Without inventory or a tour list no price is known, so nothing is changed.
        if (inventory == null)
            return null;

        // get tours
        List<MYTTour> tours = MYTApplication.getApplicationModel().getTours();
        if (tours == null)
            return null;

        // apply inventory prices to the tour of each active sku
        List<String> skus = MYTApplication.getApplicationModel().getAllSkus();
        for (String sku : skus) {
            // skip if null
            if (inventory.getSkuDetails(sku) == null)
                continue;

            // debugging
            JSALogUtil.d("SKU  : " + sku);
            // These log lines run even outside debug mode.
            JSALogUtil.d("Title: " + inventory.getSkuDetails(sku).getTitle());
            JSALogUtil.d("Price: " + inventory.getSkuDetails(sku).getPrice());

            // A store title starting with "inactive-" marks the sku as not for sale, so its tour
            // keeps no price and is cleared later by updateFreeTours.
            if (inventory.getSkuDetails(sku).getTitle().startsWith("inactive-"))
                continue;

            // get tour
            MYTTour tourWithPrice = MYTApplication.getApplicationModel().getTour(sku);
            // The price is set on the model's tour and then copied to the database row below.
            tourWithPrice.mPrice = inventory.getSkuDetails(sku).getPrice();
            updatedTours.add(tourWithPrice);

            // update model if necessary
            MYTApplication.getApplicationModel().tourUpdated(tourWithPrice);
        }

        // get database table
        Dao<MYTTour, Object> table = MYTApplication.getDbHelper().getTable(MYTTour.class);

        // save tours
        if (!JSAArrayUtil.isEmpty(updatedTours)) {
            for (MYTTour tour : updatedTours) {
                // get tour from db
                MYTTour dbTour = table.queryForId(tour.mPrimaryKey);

                // save price if found
                if (dbTour != null) {
                    // Only the price field is carried over so other columns of the stored row keep
                    // their values.
                    dbTour.mPrice = tour.mPrice;
                    table.createOrUpdate(dbTour);
                }
            }
        }

        // clear prices of tours that are no longer priced
        updateFreeTours(MYTApplication.getApplicationModel().getTours(), updatedTours);

        // reload top-level tours from db into the model
        tours = table.queryBuilder().orderBy("position", true).where().isNull("parent_tour").query();
        // The model is replaced with fresh rows so it shows the prices just saved.
        MYTApplication.getApplicationModel().setTours(tours, false);

        return null;
    }

    /**
     * Recursively updates any free tours (ones that were previously paid)
     */
    private void updateFreeTours(List<MYTTour> tours, List<MYTTour> updatedTours) {
        // loop thru each tour
        for (MYTTour tour : tours) {
            // Group tours hold no price themselves; only their child tours are checked.
            if (tour.isGroup()) {
                // recursively update tours in tour groups
                updateFreeTours(tour.getTours(), updatedTours);
            } else if (tour.mPrice != null) {
                // let's make sure this paid tour is still paid
                boolean updated = false;
                for (MYTTour updatedTour : updatedTours) {
                    // Tours are matched by version group id; a priced tour with no match in
                    // updatedTours is treated as free.
                    if (updatedTour.mVersionGroupID == tour.mVersionGroupID) {
                        updated = true;
                        break;
                    }
                }

                // we'll assume the price has been removed if the tour wasn't updated
                if (!updated) {
                    // A failure here is only printed, so the remaining tours are still processed.
                    try {
                        // tour price has been removed, update database
                        Dao<MYTTour, Object> tourDao = MYTApplication.getDbHelper().getTable(MYTTour.class);

                        MYTTour dbTour = tourDao.queryForId(tour.mPrimaryKey);

                        if (dbTour != null) {
                            dbTour.mPrice = null;         // mark as free
                            tourDao.createOrUpdate(dbTour);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }


    /**
     * Failures are logged and reported and the job ends with no result.
     */
    @Override
    public Void handleException(Context context, Bundle bundle, Exception e, Handler handler, JSAStoppableProcess stopper) {
        // debugging
        JSALogUtil.d(e.getMessage());
        MYTRaygunUtil.sendException(e);

        return null;
    }

}
