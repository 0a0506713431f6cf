package nz.co.meldavia.android.util;

import java.util.Random;

/**
 * A utility class for generating random numbers of different types. 
 * <p>
 * The {@link #randomHexString(int)} and {@link #randomHexString(int, Random)}
 * methods generate random strings made of the characters {@code 0-9} and
 * {@code a-z}.
 */
public class JSARandomUtil {
    
    
    /**
     * Lazily filled with 36 characters: 10 digits then 26 lower-case letters, so index 10 is 'a'
     * and index 35 is 'z'.
     */
    private static char[] HEX_CHARACTERS;
    
    
    
    
    /**
     * Generates the characters used by the random strings ({@code 0-9} then {@code a-z}).
     */
    private static void initialiseHexCharacters() {
        
        // The lock stops two threads from both seeing null and filling the array at the same time.
        synchronized(JSARandomUtil.class) {
            
            if(HEX_CHARACTERS == null) {
                
                // 10 + ('z' - 'a' + 1) = 10 + 26 = 36 slots.
                HEX_CHARACTERS = new char[10 + ('z'-'a' + 1)];
                for(int i=0; i<10; i++) HEX_CHARACTERS[i] = (char) ('0' + i);
                for(int i=0; i<'z'-'a'+1; i++) HEX_CHARACTERS[i+10] = (char) ('a' + i);
            }
        }
    }
    
    
    
    
    /**
     * Generates a random string of a given length, e.g. {@code randomHexString(6)}
     * may return {@code "b4fa9f"}.
     * @param length The length of the string.
     * @return A string of the given length.
     * @throws IllegalArgumentException If {@code length < 1}.
     */
    public static String randomHexString(int length) { return randomHexString(length, new Random()); }
    
    
    
    /**
     * Generates a random string of a given length, e.g. {@code randomHexString(6)}
     * may return {@code "b4fa9f"}.
     * @param length The length of the string.
     * @param random The {@link Random} generator.  This must not be {@code null}.
     * @return A string of the given length.
     * @throws IllegalArgumentException If {@code length < 1}.
     */
    public static String randomHexString(int length, Random random) {
        
        if(length < 1) throw new IllegalArgumentException();
        // Must run before HEX_CHARACTERS is read below, or the first call would hit a null array.
        initialiseHexCharacters();
        char[] str = new char[length];
        for(int i=0; i<length; i++) {
            
            // nextInt(36) gives 0..35, so every slot in the table can be picked with equal chance.
            str[i] = HEX_CHARACTERS[random.nextInt(HEX_CHARACTERS.length)];
        }
        return new String(str);
    }
    
    
    
    
    /**
     * Generates a {@code random} {@code int} between {@code min} inclusive and
     * {@code max} exclusive i.e. {@code min <= random < max}. 
     * This method does not include any exclusions from generation (such as
     * a list of previously generated values).  To do this use {@link #randomInt(int, int, int[])}.
     * <p>
     * Generates the {@code int} using {@link Random#nextInt()}, so as long as that mechanism is good
     * has a flat distribution this should not be a bias here.  
     * @param min Minimum value.
     * @param max Maximum value (exclusive).
     * @return A random {@code int} {@code min <= random < max}.
     * @throws IllegalArgumentException If {@code min >= max}.
     */
    public static int randomInt(int min, int max) { return nextInt(new Random(), min, max); }
    
    
    
    
    /**
     * Generates a {@code random} {@code int} between {@code min} inclusive and
     * {@code max} exclusive i.e. {@code min <= random < max}.  Any 
     * values specified in {@code exc} are excluded from generation.
     * <p>
     * Generates the {@code int} using {@link Random#nextInt()}, so as
     * long as that mechanism is good and has a flat distribution this 
     * should not be a bias here.  
     * @param min Minimum value.
     * @param max Maximum value (exclusive).
     * @param exc The values to exclude from generation.  This must not be {@code null}.
     * @return A random {@code int} {@code min <= random < max}, excluding 
     * any value from {@code exc}.
     * @throws IllegalArgumentException If {@code min >= max} or {@code exc == null}.
     */
    public static int randomInt(int min, int max, int[] exc) { return nextInt(new Random(), min, max, exc); }
    
    
    
    
    /**
     * Generates a {@code random} {@code int} between {@code min} inclusive and
     * {@code max} exclusive i.e. {@code min <= random < max}. 
     * This method does not include any exclusions from generation (such as
     * a list of previously generated values).
     * <p>
     * Generates the {@code int} using {@link Random#nextInt()}, so as long as that mechanism is good
     * has a flat distribution this should not be a bias here.  
     * @param r The {@link Random} generator.
     * @param min Minimum value.
     * @param max Maximum value (exclusive).
     * @return A random {@code int} {@code min <= random < max}.
     * @throws IllegalArgumentException If {@code r == null}.  {@code min >= max}.
     */
    public static int nextInt(Random r, int min, int max) {
        
        if(r == null || min >= max) throw new IllegalArgumentException();
        // max - min overflows when the range exceeds Integer.MAX_VALUE (e.g. min = -2, max =
        // Integer.MAX_VALUE), making the argument non-positive and nextInt throw.
        return r.nextInt(max - min) + min;
    }
    
    
    
    
    /**
     * Generates a {@code random} {@code int} between {@code min} inclusive and
     * {@code max} exclusive i.e. {@code min <= random < max}.  Any 
     * values specified in {@code exc} are excluded from generation.
     * <p>
     * Generates the {@code int} using {@link Random#nextInt()}, so as
     * long as that mechanism is good and has a flat distribution this 
     * should not be a bias here.  
     * @param r The {@link Random} generator.
     * @param min Minimum value.
     * @param max Maximum value (exclusive).
     * @param exc The values to exclude from generation.  This must not be {@code null}.
     * @return A random {@code int} {@code min <= random < max}, excluding 
     * any value from {@code exc}.
     * @throws IllegalArgumentException If {@code r == null}.  {@code min >= max}.  {@code exc == null}.
     */
    public static int nextInt(Random r, int min, int max, int[] exc) {
        
        if(r == null || min >= max || exc == null) throw new IllegalArgumentException();
        int n;
        while(JSAArrayUtil.contains(exc, (n = nextInt(r, min, max)))) ;
        return n;
    }
    
    
    
    
    /**
     * Generates a {@code random} {@code long} between {@code min} inclusive and
     * {@code max} exclusive i.e. {@code min <= random < max}. 
     * This method does not include any exclusions from generation (such as
     * a list of previously generated values).
     * <p>
     * Generates the {@code long} using {@link Random#nextLong()}, so as long as that mechanism is good
     * has a flat distribution this should not be a bias here.  
     * @param min Minimum value.
     * @param max Maximum value (exclusive).
     * @return A random {@code long} {@code min <= random < max}.
     * @throws IllegalArgumentException If {@code min >= max}.
     */
    public static long randomLong(long min, long max) { return nextLong(new Random(), min, max); }
    
    
    
    
    /**
     * Generates a {@code random} {@code long} between {@code min} inclusive and
     * {@code max} exclusive i.e. {@code min <= random < max}.  Any 
     * values specified in {@code exc} are excluded from generation.
     * <p>
     * Generates the {@code long} using {@link Random#nextLong()}, so as
     * long as that mechanism is good and has a flat distribution this 
     * should not be a bias here.   
     * @param min Minimum value.
     * @param max Maximum value (exclusive).
     * @param exc The values to exclude from generation.  This must not be {@code null}.
     * @return A random {@code long} {@code min <= random < max}, excluding 
     * any value from {@code exc}.
     * @throws IllegalArgumentException If {@code min >= max} or {@code exc == null}.
     */
    public static long randomLong(long min, long max, long[] exc) { return nextLong(new Random(), min, max, exc); }
    
    
    
    
    /**
     * Generates a {@code random} {@code long} between {@code min} inclusive and
     * {@code max} exclusive i.e. {@code min <= random < max}. 
     * This method does not include any exclusions from generation (such as
     * a list of previously generated values).
     * <p>
     * Generates the {@code long} using {@link Random#nextLong()}, so as long as that mechanism is good
     * has a flat distribution this should not be a bias here.  
     * @param r The {@link Random} generator.
     * @param min Minimum value.
     * @param max Maximum value (exclusive).
     * @return A random {@code long} {@code min <= random < max}.
     * @throws IllegalArgumentException If {@code r == null}.  {@code min >= max}.
     */
    public static long nextLong(Random r, long min, long max) {
        
        if(r == null || min >= max) throw new IllegalArgumentException();
        // Shifts a draw from [0, max - min) up to [min, max); e.g. min = 5, max = 8 draws 0..2 and
        // returns 5..7.
        return nextLong(r, max - min) + min;
    }
    
    
    
    
    /**
     * Generates a {@code random} {@code long} between {@code min} inclusive and
     * {@code max} exclusive i.e. {@code min <= random < max}.  Any 
     * values specified in {@code exc} are excluded from generation.
     * <p>
     * Generates the {@code long} using {@link Random#nextLong()}, so as
     * long as that mechanism is good and has a flat distribution this 
     * should not be a bias here.   
     * @param r The {@link Random} generator.  
     * @param min Minimum value.
     * @param max Maximum value (exclusive).
     * @param exc The values to exclude from generation.  This must not be {@code null}.
     * @return A random {@code long} {@code min <= random < max}, excluding 
     * any value from {@code exc}.
     * @throws IllegalArgumentException If {@code r == null}.  {@code min >= max}.  {@code exc == null}.
     */
    public static long nextLong(Random r, long min, long max, long[] exc) {
        
        if(r == null || min >= max || exc == null) throw new IllegalArgumentException();
        long n;
        while(JSAArrayUtil.contains(exc, (n = nextLong(r, min, max)))) ;
        return n;
    }
    
    
    
    
    /**
     * Generates a {@code random} {@code long} between {@code 0} inclusive and
     * {@code max} exclusive i.e. {@code 0 <= random < max}.
     * <p>
     * Generates the {@code long} using {@link Random#nextLong()}, so as
     * long as that mechanism is good and has a flat distribution this should 
     * not be a bias here.  
     * @param r The {@link Random} generator.  
     * @param max Maximum value (exclusive).
     * @return A random {@code long} {@code 0 <= random < max}.
     * @throws IllegalArgumentException If {@code r == null}. {@code max <= 0}.
     */
    public static long nextLong(Random r, long max) {
        
        // Take a non-negative random value and reject values from the
        // incomplete last block so that the modulo result is not biased.
        if(r == null || max <= 0) throw new IllegalArgumentException();
        long bits, val;
        do {
         // Shifting left then unsigned right clears the sign bit, leaving a value in [0,
         // Long.MAX_VALUE].
         bits = (r.nextLong() << 1) >>> 1;
         // Values above the largest whole multiple of max would be over-represented by the modulo,
         // so they are rejected by the loop test.
         val = bits % max;
        } while(bits-val+(max-1)<0L);
        return val;
    }
}
