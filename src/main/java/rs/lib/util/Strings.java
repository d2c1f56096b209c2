package rs.lib.util;

/**
 * String utils.
 */
public abstract class Strings {
    
    /**
     * Joins consecutive pairs of strings, separating the pairs with ", ".
     */
    public static String joinPairs(String... pairs) {

        StringBuilder b = new StringBuilder();
        // Expects an even count. With an odd count, pairs[i+1] runs past the end and throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2) {
            b.append(pairs[i]);
            b.append(pairs[i+1]);
            // The separator goes only between pairs, never after the last.
            if(i +2 < pairs.length) {
                b.append(", ");
            }
        }

        return b.toString();
    }

}
