/*
 * Gathers map helpers built on java.util maps. FixedLengthMap is a LinkedHashMap that drops its
 * eldest entry whenever an insertion takes it past a size limit. ProxyHashMap wraps each key in a
 * ProxyHashItem, so that a caller-supplied ProxyHashFunction decides hashing and equality inside
 * an ordinary HashMap. The static functions build HashMaps from a collection, using a callback to
 * derive either the values or the keys.
 */
package nz.co.meldavia.android.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class JSAMapUtil
{
   //region - inner types
   
   public static interface ProxyHashFunction<K> 
   {
      /**
       * Keys that equals reports as equal must get the same hash code here, or the backing HashMap
       * will not find them again.
       */
      int hashCode(K t);
      boolean equals(K t, K other);
   }
   
   public static interface MapValueFunction<S, T>
   {
      T getValue(S key);
   }
   
   public static interface MapKeyFunction<S, T>
   {
      S getKey(T value);  
   }
   
   /* 
      Map holding at most mMaxCapacity entries; the eldest entry is dropped once the limit is exceeded.   
   */
   public static class FixedLengthMap<K, V> extends LinkedHashMap<K, V> 
   {
      private static final long serialVersionUID = 5483099022617807900L;
      /**
       * Read by removeEldestEntry after every insertion, so the map never holds more than this
       * many entries once a put completes.
       */
      protected int mMaxCapacity;
         
      public FixedLengthMap(int maxCapacity) 
      {
         super(0, 0.75f, false);
         mMaxCapacity = maxCapacity;
      }
      
      public FixedLengthMap(int maxCapacity, boolean accessOrder) 
      {
         super(0, 0.75f, accessOrder);
         mMaxCapacity = maxCapacity;
      }
      
      public FixedLengthMap(int maxCapacity, Map<K, V> source) 
      {
         super(0, 0.75f, false);
         if(source == null) 
         {
            throw new IllegalArgumentException();
         }
         // Set before putAll because removeEldestEntry reads it. If it were still 0 during putAll,
         // each copied entry would be evicted and the map would end up empty.
         mMaxCapacity = maxCapacity;
         // When the source is larger than the limit, only the last entries in the source's
         // iteration order remain. For example, with limit 2 and source a, b, c, entry a is
         // evicted.
         putAll(source);
      }
      
      public FixedLengthMap(int maxCapacity, boolean accessOrder, Map<K, V> source) 
      {
         super(0, 0.75f, accessOrder);
         if(source == null) 
         {
            throw new IllegalArgumentException();
         }
         mMaxCapacity = maxCapacity;
         putAll(source);
      }
      
      /**
       * LinkedHashMap calls this after each put. With accessOrder true, the eldest entry is the
       * least recently accessed one rather than the first inserted.
       */
      @Override
      protected boolean removeEldestEntry(Map.Entry<K, V> eldest) 
      {
         return this.size() > mMaxCapacity;
      }
   }
   
   /*
      Map whose keys are hashed and compared through a ProxyHashFunction instead of their own hashCode and equals.
   */
   public static class ProxyHashMap<K, V> 
   {
      /**
       * Carries its own function reference, since hashCode and equals are invoked by the HashMap
       * with no access to the outer map.
       */
      private static final class ProxyHashItem<K> 
      {
         private final K mKey;
         private final ProxyHashFunction<K> mFunction;
         
         public ProxyHashItem(ProxyHashFunction<K> function, K key) 
         {
            mFunction = function;
            mKey = key;
         }
         
         @Override
         public int hashCode() 
         {
            return mFunction.hashCode(mKey);
         }
         
         @Override
         public boolean equals(Object other) 
         {
            if(other == null)
            {
               return false;
            }
            @SuppressWarnings("unchecked")
            ProxyHashItem<K> otherItem = (ProxyHashItem<K>) other;
            return mFunction.equals(mKey, otherItem.mKey);
         }
      }
      
      private final ProxyHashFunction<K> mFunction;
      private final HashMap<ProxyHashItem<K>, V> mBackingMap;
      
      public ProxyHashMap(ProxyHashFunction<K> hashFunction) 
      {
         if(hashFunction == null)
         {
            throw new IllegalArgumentException();
         }
         mBackingMap = new HashMap<ProxyHashItem<K>, V>();
         mFunction = hashFunction;
      }
      
      public boolean containsKey(K key) 
      {
         // Each lookup builds a new wrapper, so matching relies only on the function's hashCode
         // and equals, never on object identity.
         return mBackingMap.containsKey(new ProxyHashItem<K>(mFunction, key));
      }
      
      public V get(K key) 
      {
         return mBackingMap.get(new ProxyHashItem<K>(mFunction, key));
      }
      
      public V put(K key, V value) 
      {
         return mBackingMap.put(new ProxyHashItem<K>(mFunction, key), value);
      }
      
      /**
       * Unwraps the stored keys through JSAArrayUtil.map over the backing key set.
       */
      public Collection<K> keyCollection() 
      {
         return JSAArrayUtil.map(mBackingMap.keySet(), new JSAArrayUtil.MapFunction<ProxyHashItem<K>, K>() 
            {
               
               @Override
               public K map(ProxyHashItem<K> item)
               {
                  return item.mKey;
               }
         });
      }
      
   }
   
   //endregion
   
   //region - Methods, public static
   
   public static <S, T> HashMap<S, T> toHashMap(Map<S, T> map) 
   {
      if(map == null) 
      {
         return null;
      }
      // A HashMap, including any subclass such as FixedLengthMap, is returned as the same object,
      // so changes made through the result reach the caller's map.
      if(map instanceof HashMap) 
      {
         return (HashMap<S, T>) map;
      }
      return new HashMap<S, T>(map);
   }
   
   /**
    * Map an enumerable list of keys to updated values with the mapValue function.
    * @param keys The keys to add to the map.
    * @param mapValue The mapping function.
    */
   public static <S, T> HashMap<S, T> mapKeys(Collection<? extends S> keys, MapValueFunction<S, T> mapValue) 
   {
      if(keys == null) 
      {
         throw new IllegalArgumentException("keys cannot be null");
      }
      if(mapValue == null) 
      {
         throw new IllegalArgumentException("function cannot be null");
      }
      
      HashMap<S, T> map = new HashMap<S, T>();
      
      for(S key : keys)
      {
         // If the collection holds duplicate keys, each later put overwrites the earlier value.
         map.put(key, mapValue.getValue(key));
      }
      
      return map;
   }
   
   /**
    * Map an enumerable list of values to updated keys with the mapKey function.
    * @param values The values to add to the map.
    * @param mapKey The mapping function.
    */
   public static <S, T> HashMap<S, T> mapValues(Collection<? extends T> values, MapKeyFunction<S, T> mapKey) 
   {
      if(values == null) 
      {
         throw new IllegalArgumentException("values cannot be null");
      }
      if(mapKey == null) 
      {
         throw new IllegalArgumentException("function cannot be null");
      }
      
      HashMap<S, T> map = new HashMap<S, T>();
      
      for(T value : values) 
      {
         // When two values yield the same key, the value that comes later in iteration order
         // replaces the earlier one.
         map.put(mapKey.getKey(value), value);
      }
      
      return map;
   }
   
   //endregion
}
