package nz.co.meldavia.android.util;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Utility class for regular expressions.
 * 
 */
public class JSARegexUtil {

    
    /**
     * Compiles a pattern which matches any of the words in the list as a
     * whole word.  Each word is wrapped in a group, the groups are joined
     * with {@code |}, and the whole alternation is bounded by "boundary"
     * markers ({@code \b}) so that partial word matches don't match.  For 
     * example, if "fee" is searched for in "coffee", it would not match.
     * <p>
     * The matching is case sensitive.
     * <p>
     * The wrapper method 
     * {@link #compileMatchWordsPattern(String[])}
     * can be used for a convenient alternative.
     * @param words The words to convert into the pattern.
     * @return A pattern which matches any of the supplied words.
     * @throws PatternSyntaxException If the words contain characters 
     * which can't be in regular expressions.
     */
    public static Pattern compileMatchWordsPattern(List<String> words) {
        
        // Words are inserted as regex source, not quoted, so characters such as '.' or '(' keep
        // their regex meaning. For ["a", "b"] this builds \b(?:(a)|(b))\b.
        String regEx = "\\b(?:"+JSAArrayUtil.join(
                JSAArrayUtil.map(words, new JSAArrayUtil.MapFunction<String, String>() {

            @Override
            public String map(String value) { return "("+value+")"; }
        }),"|")+")\\b";
        // An invalid word makes compile throw PatternSyntaxException.
        return Pattern.compile(regEx);
    }
    
    
    /**
     * A wrapper method for 
     * {@link #compileMatchWordsPattern(List)}.
     * @param words The words to convert into the pattern.
     * @return A pattern which matches any of the supplied words.
     * @throws PatternSyntaxException If the words contain characters 
     * which can't be in regular expressions.
     */
    public static Pattern compileMatchWordsPattern(String[] words) {
        
        return compileMatchWordsPattern(JSAArrayUtil.toArrayList(words));
    }
}
