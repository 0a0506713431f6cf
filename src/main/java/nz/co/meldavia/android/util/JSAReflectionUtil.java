package nz.co.meldavia.android.util;

/**
 * Utility class for mechanisms using Java reflection.
 * 
 */
public class JSAReflectionUtil {


    /**
     * Returns the method name of a method in the current thread's stack
     * trace, counted from the bottom (outermost end) of the stack.
     * @param methodIndex The index of the method counted from the bottom of
     * the stack.  Set this to {@code 0} to get the outermost method name.
     * @return The name of the method at that position.
     */
    public static String getMethodNameOnStack(int methodIndex) {

        // The stack array's last element is the outermost frame, so indexes are counted back from
        // the end.
        StackTraceElement[] stackEls = Thread.currentThread().getStackTrace();
        // methodIndex 0 gives the outermost method; a negative index or one not below the stack
        // length throws ArrayIndexOutOfBoundsException.
        return stackEls[stackEls.length-1-methodIndex].getMethodName();
    }
}
