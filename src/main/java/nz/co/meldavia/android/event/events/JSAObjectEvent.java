/*
 * An event that carries a required target object and optional details. Equality and hashing depend
 * only on the target. clone uses Object.clone and turns CloneNotSupportedException into
 * IllegalStateException.
 */
package nz.co.meldavia.android.event.events;

public class JSAObjectEvent
      extends JSAEvent
{

   private Object targetObject;

   private Object details;

   public JSAObjectEvent(final Object targetObject)
   {
      // Details default to null. The other constructor's null check on the target still applies.
      this(targetObject, null);
   }

   public JSAObjectEvent(final Object targetObject,
         final Object details)
   {
      super();

      // A null target is rejected because equals and hashCode call methods on it.
      if (null == targetObject)
      {
         throw new IllegalArgumentException();
      }

      this.targetObject = targetObject;
      this.details = details;
   }

   public Object getTarget()
   {
      return targetObject;
   }

   public Object getDetails()
   {
      return details;
   }

   @Override
   protected JSAObjectEvent clone()
   {
      try
      {
         // Object.clone copies fields shallowly, so the copy shares the same target and details
         // objects.
         return (JSAObjectEvent) super.clone();
      }
      catch (CloneNotSupportedException e)
      {
         throw new IllegalStateException();
      }
   }

   @Override
   public boolean equals(Object o)
   {
      if (o instanceof JSAObjectEvent)
      {
         // Only the targets are compared, so two events with different details are equal, and
         // hashCode takes the target alone.
         return (((JSAObjectEvent) o).targetObject.equals(targetObject));
      }
      else if (null == o)
      {
         return (false);
      }
      else
      {
         // A non-event argument is compared against the target with its own equals, so passing the
         // bare target object can match this event.
         return (o.equals(targetObject));
      }
   }

   @Override
   public int hashCode()
   {
      return (targetObject.hashCode());
   }

}
