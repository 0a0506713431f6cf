/*
 * Holds a geographic point as two int fields in microdegrees. The degree constructor and setters
 * convert through JSALocationUtil.toE6, and the degree getters convert back with toDegrees. A
 * degree value read back is therefore only as precise as a whole number of microdegrees. Equality
 * and hashing use the stored ints, so points that convert to the same microdegrees are equal.
 * clone logs and returns null if copying fails.
 */
package nz.co.meldavia.android.location;

import java.io.Serializable;

import nz.co.meldavia.android.util.JSAHashUtil;
import nz.co.meldavia.android.util.JSALocationUtil;
import nz.co.meldavia.android.util.JSALogUtil;

public class JSAGeoPoint
implements Serializable, Cloneable
{

   private static final long serialVersionUID = -6292914584333768702L;

   protected int mLatitudeE6;

   protected int mLongitudeE6;

   public JSAGeoPoint(final int latitudeE6,
                      final int longitudeE6)
   {
      mLatitudeE6 = latitudeE6;
      mLongitudeE6 = longitudeE6;
   }

   public JSAGeoPoint(double latitude,
                      double longitude)
   {
      mLatitudeE6 = JSALocationUtil.toE6(latitude);
      mLongitudeE6 = JSALocationUtil.toE6(longitude);
   }
   
   /**
    * Reads the other point's latitude and longitude in degrees through JSALocationUtil, then
    * delegates to the double constructor, which converts them to microdegrees.
    */
   public JSAGeoPoint(Object geoPoint)
   {
      this(JSALocationUtil.getGeoPointLatitude(geoPoint),
           JSALocationUtil.getGeoPointLongitude(geoPoint));
   }
   
   public double getLatitude()
   {
      return (JSALocationUtil.toDegrees(mLatitudeE6));
   }
   
   public void setLatitude(double latitude)
   {
      mLatitudeE6 = JSALocationUtil.toE6(latitude);
   }

   public double getLongitude()
   {
      return (JSALocationUtil.toDegrees(mLongitudeE6));
   }
   
   public void setLongitude(double longitude)
   {
      mLongitudeE6 = JSALocationUtil.toE6(longitude);
   }
   
   public int getLatitudeE6()
   {
      return mLatitudeE6;
   }

   /**
    * The E6 setters store the value exactly as given, with no conversion or range check.
    */
   public void setLatitudeE6(int latitudeE6)
   {
      mLatitudeE6 = latitudeE6;
   }

   public int getLongitudeE6()
   {
      return mLongitudeE6;
   }

   public void setLongitudeE6(int longitudeE6)
   {
      mLongitudeE6 = longitudeE6;
   }

   @Override
   public boolean equals(Object o)
   {
      if (null == o)
      {
         return false;
      }

      if (o instanceof JSAGeoPoint)
      {
         JSAGeoPoint geoPoint = (JSAGeoPoint) o;

         // Both integer fields must match exactly.
         if ((mLatitudeE6 == geoPoint.mLatitudeE6) && (mLongitudeE6 == geoPoint.mLongitudeE6))
         {
            return true;
         }
      }

      return false;
   }

   @Override
   public int hashCode()
   {
      // This sums the two field hashes, so equal points hash alike. Swapping latitude and
      // longitude yields the same hash.
      return ((JSAHashUtil.hashCode(mLatitudeE6) + JSAHashUtil.hashCode(mLongitudeE6)));
   }

   @Override
   public JSAGeoPoint clone()
   {
      try
      {
         // The fields are primitive ints, so the shallow copy from Object.clone shares no state
         // with the original.
         return ((JSAGeoPoint) super.clone());
      }
      catch (CloneNotSupportedException e)
      {
         JSALogUtil.e("error cloning geopoint: " + this);
      }
      return (null);
   }

   @Override
   public String toString()
   {
      // Prints degrees, converted from the stored microdegrees, as (latitude,longitude).
      return ("(" + getLatitude() + "," + getLongitude() + ")");
   }

}
