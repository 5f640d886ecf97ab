/*
 * Text helpers that hand null back unchanged: capitalize upper-cases the first character only, and
 * unescapeHtml maps five HTML entities back to their characters.
 */
package lib.util;

public final class StringUtils {

    /**
     * Upper-cases the first character: "italic" gives "Italic".
     */
    public static String capitalize(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    /**
     * Turns the entities &amp;lt; &amp;gt; &amp;quot; &amp;#39; and &amp;amp; back into their characters.
     */
    public static String unescapeHtml(String text) {
        if (text == null) {
            return null;
        }
        // &amp; is replaced last, so "&amp;lt;" ends as the text "&lt;" instead of being turned
        // twice into "<".
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&amp;", "&");
    }
}
