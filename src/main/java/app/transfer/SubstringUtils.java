/*
 * Returns the text before the separator's last occurrence, or the input unchanged when absent or
 * on any exception.
 */
package app.transfer;

public class SubstringUtils {

    /**
     * get substring before last
     */
    public static String substringBeforeLast(String s1, String s2) {
        try {
            return s1.substring(0, s1.lastIndexOf(s2));
        } catch (Exception ignored) {
        }
        return s1;
    }
}
