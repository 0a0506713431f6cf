package nz.co.meldavia.android.util;

import android.annotation.SuppressLint;
import android.view.MotionEvent;

public class JSAMotionEventUtil 
{
   //region - Constants
   
   public static final int ACTION_MASK = 0xff;
   public static final int ACTION_POINTER_INDEX_MASK = 0xff00;
   public static final int ACTION_POINTER_INDEX_SHIFT = 8;
   
   //endregion
   
   //region - Methods, public static

   public static int getActionMasked(MotionEvent motionEvent) 
   {
      return ACTION_MASK & motionEvent.getAction();
   }
   
   public static int getActionIndex(MotionEvent motionEvent) 
   {
      // Example: an action of 0x0105 gives pointer index 1, and its masked action is 0x05.
      return (ACTION_POINTER_INDEX_MASK & motionEvent.getAction()) >> ACTION_POINTER_INDEX_SHIFT;
   }
   
   public static int getPointerId(MotionEvent motionEvent) 
   {
      // Returns the id of the pointer this action concerns, not the id of the first pointer.
      return motionEvent.getPointerId(getActionIndex(motionEvent));
   }
   
   /* 
      Returns a copy of the motion event with its masked action replaced; the caller is responsible for recycling it.  
   */
   @SuppressLint("Recycle")
   public static MotionEvent obtain(MotionEvent motionEvent, int action)
   {
      if(motionEvent == null) 
      { 
         throw new IllegalArgumentException();
      }
      
      MotionEvent responseMotionEvent = MotionEvent.obtain(motionEvent);
      // replace the masked action, keeping the remaining bits (such as the pointer index):
      responseMotionEvent.setAction((motionEvent.getAction() & ~ACTION_MASK) + action);
      
      return responseMotionEvent;
   }
   
   //endregion
}
