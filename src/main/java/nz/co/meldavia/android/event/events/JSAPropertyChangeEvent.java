/*
 * An event that names a changed property and may carry its new value. The name is required, and it
 * alone drives equality and hashing, so an event also equals a plain String holding the same name.
 * clone gives the copy its own name String. When the value is Cloneable, clone also tries to copy
 * it through JSAObjectUtil.cloneNoException.
 */
package nz.co.meldavia.android.event.events;

import nz.co.meldavia.android.util.JSAObjectUtil;

public class JSAPropertyChangeEvent
      extends JSAEvent
{

   private String propertyName;

   private Object value;

   public JSAPropertyChangeEvent(final String propertyName)
   {
      this(propertyName, null);
   }

   public JSAPropertyChangeEvent(final String propertyName,
         final Object value)
   {
      super();

      // The name is required because equals, hashCode and toString all read it.
      if (null == propertyName)
      {
         throw new IllegalArgumentException();
      }

      this.propertyName = propertyName;
      this.value = value;
   }

   public String getPropertyName()
   {
      return propertyName;
   }

   public Object getValue()
   {
      return value;
   }

   @Override
   protected JSAPropertyChangeEvent clone()
   {
      try
      {
         JSAPropertyChangeEvent clone = (JSAPropertyChangeEvent) super.clone();

         // new String gives the clone a distinct String object with the same characters.
         if (null != clone.propertyName)
         {
            clone.propertyName = new String(clone.propertyName);
         }

         // A value that is not Cloneable stays shared between the original and the clone.
         if ((null != clone.value) && (clone.value instanceof Cloneable))
         {
            Object cloneValue = JSAObjectUtil.cloneNoException((Cloneable) clone.value);

            // If cloneNoException returns null, the clone keeps sharing the original value.
            if (null != cloneValue)
            {
               clone.value = cloneValue;
            }
         }

         return (clone);
      }
      catch (CloneNotSupportedException e)
      {
         throw new IllegalStateException();
      }
   }

   @Override
   public boolean equals(Object o)
   {
      if (o instanceof JSAPropertyChangeEvent)
      {
         // Only the property names are compared, and a plain String equal to the name also
         // matches, so hashCode takes the name alone.
         return (((JSAPropertyChangeEvent) o).propertyName.equals(propertyName));
      }
      else if (o instanceof String)
      {
         return (((String) o).equals(propertyName));
      }
      else
      {
         return (false);
      }
   }

   @Override
   public int hashCode()
   {
      return (propertyName.hashCode());
   }

   @Override
   public String toString()
   {
      // For example, name "title" with a null value prints "title null".
      return (propertyName + " " + value);
   }

}
