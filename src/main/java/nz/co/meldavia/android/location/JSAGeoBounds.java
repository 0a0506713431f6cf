package nz.co.meldavia.android.location;

import java.io.Serializable;
import java.util.List;

import nz.co.meldavia.android.util.JSAHashUtil;
import nz.co.meldavia.android.util.JSALocationUtil;
import nz.co.meldavia.android.util.JSALogUtil;

/**
 * Rectangular geographical bounds given by west, north, east and south edges.
 */
public class JSAGeoBounds
implements Serializable, Cloneable
{

   private static final long serialVersionUID = 615499158186868312L;

   protected double mWest;

   protected double mNorth;

   protected double mEast;

   protected double mSouth;

   /**
    * Constructor with individual values.
    * 
    * @param west decimal degree.
    * @param north decimal degree.
    * @param east decimal degree.
    * @param south decimal degree.
    */
   public JSAGeoBounds(final double west,
                       final double north,
                       final double east,
                       final double south)
   {
      mWest = west;
      mNorth = north;
      mEast = east;
      mSouth = south;
   }

   /**
    * Constructor with given center point and latitude and longitude spans.
    * 
    * @param centerPoint geographical center point.
    * @param spanLatitude latitude span around center point.
    * @param spanLongitude longitude span around center point.
    */
   public JSAGeoBounds(final Object centerPoint,
                       final double spanLatitude,
                       final double spanLongitude)
   {
      if (null == centerPoint)
      {
         throw new IllegalArgumentException();
      }

      double centerLatitude = JSALocationUtil.getGeoPointLatitude(centerPoint);

      // The half span is converted to a distance first because distanceBearingOffsetPoint moves by
      // distance, not by degrees.
      double spanLatitudeFromCenter = (spanLatitude / 2.0f);
      spanLatitudeFromCenter = JSALocationUtil.degreeToDistanceLatitude(spanLatitudeFromCenter);

      double spanLongitudeFromCenter = (spanLongitude / 2.0f);
      // The longitude distance depends on the center latitude, since a degree of longitude covers
      // less ground away from the equator.
      spanLongitudeFromCenter = JSALocationUtil.degreeToDistanceLongitude(
            spanLongitudeFromCenter,
            centerLatitude);

      // A bearing of 3π/2 radians points west; 0, π/2 and π point north, east and south.
      Object pointWest = JSALocationUtil.distanceBearingOffsetPoint(
            centerPoint,
            spanLongitudeFromCenter,
            (Math.PI + (Math.PI / 2.0)));

      mWest = JSALocationUtil.getGeoPointLongitude(pointWest);

      Object pointNorth = JSALocationUtil.distanceBearingOffsetPoint(
            centerPoint,
            spanLatitudeFromCenter,
            0.0f);

      double northLatitude = JSALocationUtil.getGeoPointLatitude(pointNorth);
      // Only the north and south edges are clamped with boundLatitude; west and east are kept as
      // returned and bounded only later, where they are read.
      mNorth = JSALocationUtil.boundLatitude(northLatitude);

      Object pointEast = JSALocationUtil.distanceBearingOffsetPoint(
            centerPoint,
            spanLongitudeFromCenter,
            Math.PI / 2.0);

      mEast = JSALocationUtil.getGeoPointLongitude(pointEast);

      Object pointSouth = JSALocationUtil.distanceBearingOffsetPoint(
            centerPoint,
            spanLatitudeFromCenter,
            Math.PI);

      double southLatitude = JSALocationUtil.getGeoPointLatitude(pointSouth);
      mSouth = JSALocationUtil.boundLatitude(southLatitude);
   }

   /**
    * Constructor with given center point and latitude and longitude spans.
    * 
    * @param centerPoint geographical center point.
    * @param spanE6LatitudeE6 latitude span around center point.
    * @param spanE6LongitudeE6 longitude span around center point.
    */
   public JSAGeoBounds(final Object centerPoint,
                       final int spanE6LatitudeE6,
                       final int spanE6LongitudeE6)
   {
      if (null == centerPoint)
      {
         throw new IllegalArgumentException();
      }

      double centerLatitude = JSALocationUtil.getGeoPointLatitude(centerPoint);

      // The spans are converted from microdegrees to degrees; after that the steps are the same as
      // in the double-span constructor.
      double spanLatitude = JSALocationUtil.toDegrees(spanE6LatitudeE6);
      double spanLongitude = JSALocationUtil.toDegrees(spanE6LongitudeE6);

      double spanLatitudeFromCenter = (spanLatitude / 2.0f);
      spanLatitudeFromCenter = JSALocationUtil.degreeToDistanceLatitude(spanLatitudeFromCenter);

      double spanLongitudeFromCenter = (spanLongitude / 2.0f);
      spanLongitudeFromCenter = JSALocationUtil.degreeToDistanceLongitude(
            spanLongitudeFromCenter,
            centerLatitude);

      Object pointWest = JSALocationUtil.distanceBearingOffsetPoint(
            centerPoint,
            spanLongitudeFromCenter,
            (Math.PI + (Math.PI / 2.0)));

      mWest = JSALocationUtil.getGeoPointLongitude(pointWest);

      Object pointNorth = JSALocationUtil.distanceBearingOffsetPoint(
            centerPoint,
            spanLatitudeFromCenter,
            0.0f);

      double northLatitude = JSALocationUtil.getGeoPointLatitude(pointNorth);
      mNorth = JSALocationUtil.boundLatitude(northLatitude);

      Object pointEast = JSALocationUtil.distanceBearingOffsetPoint(
            centerPoint,
            spanLongitudeFromCenter,
            Math.PI / 2.0);

      mEast = JSALocationUtil.getGeoPointLongitude(pointEast);

      Object pointSouth = JSALocationUtil.distanceBearingOffsetPoint(
            centerPoint,
            spanLatitudeFromCenter,
            Math.PI);

      double southLatitude = JSALocationUtil.getGeoPointLatitude(pointSouth);
      mSouth = JSALocationUtil.boundLatitude(southLatitude);
   }

   /**
    * Constructor utility with containing list of points.
    * 
    * @param containingPoints list of points containing all points enclosed inside.
    */
   public JSAGeoBounds(final List<? extends Object> containingPoints)
   {
      // A null or empty list is rejected here, so getGeoPointBounds always gets at least one
      // point.
      if ((null == containingPoints) || (0 == containingPoints.size()))
      {
         throw new IllegalArgumentException();
      }

      JSAGeoBounds bounds = JSALocationUtil.getGeoPointBounds(containingPoints);
      mWest = bounds.mWest;
      mNorth = bounds.mNorth;
      mEast = bounds.mEast;
      mSouth = bounds.mSouth;
   }

   /**
    * Return geographical center point.
    * 
    * @return geographical center point.
    */
   public Object getCenter()
   {
      double centerLatitude = (mNorth + mSouth) / 2.0;
      // The center longitude is taken from the west edge plus half the span, so it stays right for
      // boxes that cross the antimeridian, where averaging west and east would not.
      double centerLongitude = mWest + (getLongitudeSpan() / 2.0);
      return JSALocationUtil.newGeoPoint(centerLatitude, centerLongitude);
   }

   /**
    * Return top-center point.
    * 
    * @return top-center point.
    */
   public Object getNorthCenterPoint()
   {
      return JSALocationUtil.newGeoPoint(
            mNorth,
            JSALocationUtil.getGeoPointLongitude(getCenter()));
   }

   /**
    * Return left-center point.
    * 
    * @return left-center point.
    */
   public Object getWestCenterPoint()
   {
      return JSALocationUtil.newGeoPoint(
            JSALocationUtil.getGeoPointLatitude(getCenter()),
            mWest);
   }

   /**
    * Return bottom-center point.
    * 
    * @return bottom-center point.
    */
   public Object getSouthCenterPoint()
   {
      return JSALocationUtil.newGeoPoint(
            mSouth,
            JSALocationUtil.getGeoPointLongitude(getCenter()));
   }

   /**
    * Return right-center point.
    * 
    * @return right-center point.
    */
   public Object getEastCenterPoint()
   {
      return JSALocationUtil.newGeoPoint(
            JSALocationUtil.getGeoPointLatitude(getCenter()),
            mEast);
   }

   /**
    * Return latitude span.
    * 
    * @return latitude span.
    */
   public double getLatitudeSpan()
   {
      return (Math.abs(mNorth - mSouth));
   }

   /**
    * Return latitude span in microdegrees.
    * 
    * @return latitude span in microdegrees.
    */
   public int getLatitudeSpanE6()
   {
      return JSALocationUtil.toE6(getLatitudeSpan());
   }

   /**
    * Return longitude span.
    * 
    * @return longitude span.
    */
   public double getLongitudeSpan()
   {
      // The span is measured on a bounded copy so that this object's longitudes are left
      // unchanged.
      JSAGeoBounds bounds = clone().boundLongitudes();

      if (bounds.crossesAntimeridian())
      {
         // When the box crosses the antimeridian the span is the two parts added together, e.g.
         // west 170 and east -170 give 10 + 10 = 20 degrees.
         return (Math.abs(180 - bounds.mWest) + Math.abs(bounds.mEast + 180));
      }
      return (Math.abs(bounds.mWest - bounds.mEast));
   }

   /**
    * Return longitude span in microdegrees.
    * 
    * @return longitude span in microdegrees.
    */
   public int getLongitudeSpanE6()
   {
      return JSALocationUtil.toE6(getLongitudeSpan());
   }

   /**
    * Return leftmost longitude in the bounding box.
    * 
    * @return leftmost longitude.
    */
   public double getWest()
   {
      return mWest;
   }

   /**
    * Return topmost latitude in the bounding box.
    * 
    * @return topmost latitude.
    */
   public double getNorth()
   {
      return mNorth;
   }

   /**
    * Return rightmost longitude in the bounding box.
    * 
    * @return rightmost longitude.
    */
   public double getEast()
   {
      return mEast;
   }

   /**
    * Return bottom latitude in the bounding box.
    * 
    * @return bottom latitude.
    */
   public double getSouth()
   {
      return mSouth;
   }

   /**
    * Return true if geopoint inside bounding box.
    * 
    * @param geoPoint point to check.
    * @return true if geopoint is inside bounding box.
    */
   public boolean contains(final Object geoPoint)
   {
      // Latitude is checked first and needs no wrap handling; both edges count as inside.
      double checkLatitude = JSALocationUtil.getGeoPointLatitude(geoPoint);
      if ((checkLatitude > mNorth) || (checkLatitude < mSouth))
      {
         return false;
      }

      double checkLongitude = JSALocationUtil.boundLongitude(
            JSALocationUtil.getGeoPointLongitude(geoPoint));

      JSAGeoBounds bounds = clone().boundLongitudes();

      if (bounds.crossesAntimeridian())
      {
         // A box that crosses the antimeridian covers longitudes east of west or west of east, so
         // either condition is enough.
         if ((checkLongitude >= bounds.mWest) || (checkLongitude <= bounds.mEast))
         {
            return true;
         }
      }
      else
      {
         if ((checkLongitude >= bounds.mWest) && (checkLongitude <= bounds.mEast))
         {
            return true;
         }
      }

      return false;
   }

   /**
    * Bound the east and west longitude values between -180 and +180 degrees.
    * 
    * @return current geobounds with bound longitudes.
    */
   public JSAGeoBounds boundLongitudes()
   {
      // Unlike the getters, this changes the object itself and returns it so calls can be chained.
      mEast = JSALocationUtil.boundLongitude(mEast);
      mWest = JSALocationUtil.boundLongitude(mWest);

      return this;
   }

   /**
    * Return true if geobounds crosses the antimeridian (+/-180 degrees longitude) from east to
    * west.
    * 
    * @return true if geobounds crosses antimeridian.
    */
   public boolean crossesAntimeridian()
   {
      // This comparison depends on the -180 to +180 value range for
      // all longitudes, so bound a copy first.
      JSAGeoBounds bounds = clone().boundLongitudes();
      return (bounds.mEast < bounds.mWest);
   }

   /**
    * Scale the height and width of the bounding box by some multiplier for zooming effects. Around
    * the center, of course.
    * 
    * @param scalingRatio ratio to scale by.
    * @return current modified geobounds.
    */
   public JSAGeoBounds scale(final double scalingRatio)
   {
      Object center = getCenter();

      // Both spans are taken before the edges change, and the new box is built around the old
      // center and copied in with fill.
      double currentLatitudeSpan = getLatitudeSpan() * scalingRatio;
      double currentLongitudeSpan = getLongitudeSpan() * scalingRatio;

      JSAGeoBounds newBounds = new JSAGeoBounds(
            center,
            currentLatitudeSpan,
            currentLongitudeSpan);

      fill(newBounds);
      return (this);
   }

   @Override
   public boolean equals(Object o)
   {
      if (null == o)
      {
         return false;
      }

      if (o instanceof JSAGeoBounds)
      {
         JSAGeoBounds bounds = (JSAGeoBounds) o;

         // Edges are compared exactly as stored, so boxes that differ only by a 360 degree wrap
         // are not equal.
         if (mWest != bounds.mWest)
         {
            return false;
         }

         if (mNorth != bounds.mNorth)
         {
            return false;
         }

         if (mEast != bounds.mEast)
         {
            return false;
         }

         return (mSouth == bounds.mSouth);
      }

      return false;
   }

   @Override
   public int hashCode()
   {
      // The edge hashes are added together, so the result does not depend on edge order; equal
      // boxes always hash the same.
      return (JSAHashUtil.hashCode(mNorth) +
              JSAHashUtil.hashCode(mSouth) +
              JSAHashUtil.hashCode(mEast) +
              JSAHashUtil.hashCode(mWest));
   }

   /**
    * Fast filling of geobounds according to filling bounds object.
    * 
    * @param bounds filling bounds to fill current one with.
    */
   public void fill(final JSAGeoBounds bounds)
   {
      if (null == bounds)
      {
         throw new IllegalArgumentException();
      }

      mNorth = bounds.mNorth;
      mSouth = bounds.mSouth;
      mEast = bounds.mEast;
      mWest = bounds.mWest;
   }

   @Override
   public JSAGeoBounds clone()
   {
      try
      {
         return ((JSAGeoBounds) super.clone());
      }
      catch (CloneNotSupportedException e)
      {
         JSALogUtil.e("error cloning geobounds: " + this);
      }
      return (null);
   }

   @Override
   public String toString()
   {
      return ("(" + mWest + "," + mNorth + "," + mEast + "," + mSouth + ")");
   }

}
