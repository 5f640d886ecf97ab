/*
 * String helpers for version comparison, loose equality, analytics key names, list comparison and
 * HTML rendering. Rendering runs fixListTags on the raw HTML, then Html.fromHtml, in compact mode
 * on API 24 and above, optionally with a fresh ListTagHandler. That handler keeps a stack of open
 * ul/ol tags and a counter per open ol. Opening an li drops a zero-length marker span, and closing
 * it swaps the newest marker for margin and bullet spans over the item's text.
 */
package app.util;

import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.StrikethroughSpan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.XMLReader;

public class HtmlUtils {

    /**
     * Reduces both strings to digits and dots, then compares the dot-separated parts numerically,
     * so "1.10" beats "1.9" and "v2.0 beta" equals "2.0". When one is a prefix of the other, the
     * length difference is returned: "1.2" against "1.2.0" gives -1, and "1" against "1.2.3" gives
     * -2. Input with no digits, or with adjacent dots, yields an empty part, and Integer.valueOf
     * then throws NumberFormatException.
     */
    public static int compareVersions(String lhsVersion, String rhsVersion) {
        String v1 = extractVersionNumber(lhsVersion.trim());
        String v2 = extractVersionNumber(rhsVersion.trim());
        String[] arr1 = v1.split("\\.");
        String[] arr2 = v2.split("\\.");
        int min = Math.min(arr1.length, arr2.length);
        for (int i = 0; i < min; i++) {
            int num1 = Integer.valueOf(arr1[i]);
            int num2 = Integer.valueOf(arr2[i]);
            if (num1 < num2) return -1;
            if (num1 > num2) return 1;
        }

        return arr1.length - arr2.length;
    }

    /**
     * null and "" count as equal to each other, and any other pair is compared case-insensitively,
     * so ("", null) is true and (null, "a") is false.
     */
    public static boolean equalsIgnoreCaseOrBothEmpty(String lhsStr, String rhsStr) {
        return (lhsStr == null || lhsStr.isEmpty()) && (rhsStr == null || rhsStr.isEmpty())
                || lhsStr != null && lhsStr.equalsIgnoreCase(rhsStr);
    }

    /**
     * Keeps digits anywhere, and keeps dots only after at least one character has been kept, so
     * ".5.1-rc2" becomes "5.12".
     */
    private static String extractVersionNumber(String str) {
        final int len = str.length();
        char[] chars = new char[len];
        char ch;
        int index = 0;

        for (int i = 0; i < len; i++) {
            ch = str.charAt(i);
            if (ch == '.' && index != 0 || ch >= '0' && ch <= '9') {
                chars[index++] = ch;
            }
        }
        return new String(chars, 0, index);
    }

    /**
     * For each <ol> and then each <ul>, the text up to the first following closing tag loses every
     * <br>, <br/> or <br /> and any "<" directly followed by a newline. Every remaining newline in
     * the whole string then becomes <br/>. Example: "<ul><li>a</li><br/><li>b</li></ul>\nx" turns
     * into "<ul><li>a</li><li>b</li></ul><br/>x".
     */
    public static String fixListTags(String str) {
        for (int index = -1; (index = str.indexOf("<ol>", index+1)) >= 0;) {
            int endIndex = str.indexOf("</ol>", index);

            if (endIndex > index) {
                String ol = str.substring(index, endIndex);
                String fixedOL = ol.replaceAll("<br */?>", "").replaceAll("<\n", "");
                str = str.replaceFirst(Pattern.quote(ol), Matcher.quoteReplacement(fixedOL));
            }
        }

        for (int index = -1; (index = str.indexOf("<ul>", index+1)) >= 0;) {
            int endIndex = str.indexOf("</ul>", index);

            if (endIndex > index) {
                String ul = str.substring(index, endIndex);
                String fixedUl = ul.replaceAll("<br */?>", "").replaceAll("<\n", "");
                str = str.replaceFirst(Pattern.quote(ul), Matcher.quoteReplacement(fixedUl));
            }
        }

        return str.replaceAll("\n", "<br/>");
    }

    /**
     * Spaces become underscores, and slashes and hyphens are dropped, so "Sign-up / Login" gives
     * "Signup__Login".
     */
    public static String toKeyName(String fieldName) {
        return fieldName.replaceAll(" ", "_").replaceAll("/", "").replaceAll("-", "");
    }

    public static Spanned htmlToSpanned(String html) {
        return htmlToSpannedWithListTags(html, false);
    }

    public static Spanned htmlToSpannedWithListTags(String html, boolean supportListTags) {
        html = fixListTags(html);
        if (supportListTags) {
            return Build.VERSION.SDK_INT >= 24 ?
                    Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT, null, new ListTagHandler())
                    : Html.fromHtml(html, null, new ListTagHandler());
        } else {
            return Build.VERSION.SDK_INT >= 24 ?
                    Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT)
                    : Html.fromHtml(html);
        }
    }

    /**
     * Compares the lists as multisets, so order is ignored but counts matter: [a, a, b] and [a, b,
     * b] differ. With ignoreCase, lowercased copies are sorted; without it, both caller lists are
     * sorted in place. Sorting a list that holds a null beside other entries throws
     * NullPointerException.
     */
    public static boolean sameItems(List<String> list1, List<String> list2, boolean ignoreCase) {
        if (ignoreCase) {
            List<String> newList1 = new ArrayList<>(list1);
            List<String> newList2 = new ArrayList<>(list2);
            for (int i = 0; i < newList1.size(); i++) {
                if (newList1.get(i) != null) newList1.set(i, newList1.get(i).toLowerCase());
            }
            for (int i = 0; i < newList2.size(); i++) {
                if (newList2.get(i) != null) newList2.set(i, newList2.get(i).toLowerCase());
            }
            list1 = newList1;
            list2 = newList2;
        }

        Collections.sort(list1);
        Collections.sort(list2);
        return list1.equals(list2);
    }

    public static void toUpperCaseInPlace(String[] array) {
        for (int i = array.length - 1; i >= 0; i--) {
            array[i] = array[i].toUpperCase();
        }
    }

    private static class ListTagHandler implements Html.TagHandler {
        /**
         * Names of the currently open ul/ol tags, innermost on top; its size is the nesting depth
         * used for the margins.
         */
        Stack<String> tagStack = new Stack<>();
        Stack<Integer> listCounters = new Stack<>();

        // Shared bullet with margin 10 for checking margin values
        private static final BulletSpan bulletSpan = new BulletSpan(10);

        @Override
        public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {

            if (tag.equalsIgnoreCase("ul")) {
                if (opening) {
                    tagStack.push(tag);
                } else {
                    tagStack.pop();
                }

            } else if (tag.equalsIgnoreCase("ol")) {
                if (opening) {
                    tagStack.push(tag);
                    listCounters.push(1);

                } else {
                    tagStack.pop();
                    listCounters.pop();
                }

            } else if (tag.equalsIgnoreCase("li")) {

                if (opening) {

                    // Starts each item on its own line unless the output is empty or already ends
                    // in a newline.
                    if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
                        output.append("\n");
                    }

                    String parentList = tagStack.peek();

                    if (parentList.equalsIgnoreCase("ol")) {

                        appendSpanMarker(output, new OrderedItemMarker());
                        // Prints the innermost ol's counter, for example "1. ", and the next two
                        // lines store counter + 1 for the following item.
                        output.append(listCounters.peek().toString()).append(". ");

                        // Increment counter in stack
                        Integer counter = listCounters.pop();
                        listCounters.push(counter + 1);

                    } else if (parentList.equalsIgnoreCase("ul")) {
                        // Unordered
                        appendSpanMarker(output, new BulletItemMarker());
                    }

                } else {

                    if (tagStack.peek().equalsIgnoreCase("ul")) {
                        // Set lead margin in span replacing previous mark
                        if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
                            output.append("\n");
                        }
                        // Nested bullets compensate for the bullet's own leading margin
                        int bulletMargin = tagStack.size() > 1 ? (10 - bulletSpan.getLeadingMargin(true)) : 10;
                        if (tagStack.size() > 2) {
                            // Decrease bullet margin depending on sub-level
                            bulletMargin -= (tagStack.size() -2)*20;
                        }
                        replaceSpanRange(output, BulletItemMarker.class, new LeadingMarginSpan.Standard((tagStack.size()-1) * 20), new BulletSpan(bulletMargin));

                    } else if (tagStack.peek().equalsIgnoreCase("ol")) {
                        if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
                            output.append("\n");
                        }
                        // Ordered items get 0 indent at depth 1 and 20 at every deeper level:
                        // depth 3 gives 40 - 20 = 20, and depth 4 gives 60 - 40 = 20.
                        int orderMargin = ((tagStack.size() -1) * 20);
                        if (tagStack.size() > 2) {
                            // Decrease number indentation depending on sub-level
                            orderMargin -= (tagStack.size() -2)*20;
                        }
                        replaceSpanRange(output, OrderedItemMarker.class, new LeadingMarginSpan.Standard(orderMargin));
                    }
                }
            } else if (tag.equalsIgnoreCase("strike") || tag.equals("s")) {
                applyStrike(opening, output);
            }
        }

        /**
         * On opening, a zero-length MARK_MARK span keeps the start position while later text is
         * appended after it. On closing, the newest strikethrough span is replaced by an exclusive
         * one over the text since then, or dropped if that text is empty.
         */
        private void applyStrike(boolean opening, Editable output) {
            int len = output.length();
            if (opening){
                output.setSpan(new StrikethroughSpan(), len, len, Spannable.SPAN_MARK_MARK);
            } else {
                // Need to manage cases like <s><i>abcd</i></s> or abc<u><s>ef</s>dg</u>
                StrikethroughSpan lastStrikeSpan = (StrikethroughSpan) findLastSpan(output, StrikethroughSpan.class);
                int where = output.getSpanStart(lastStrikeSpan);
                output.removeSpan(lastStrikeSpan);
                if (where != len) {
                    output.setSpan(new StrikethroughSpan(), where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        /**
         * Empty marker types used only as span identities, so findLastSpan can tell bullet items
         * from numbered ones.
         */
        private static class BulletItemMarker { };
        private static class OrderedItemMarker { };

        private static void appendSpanMarker(Editable text, Object what) {
            int index = text.length();
            text.setSpan(what, index, index, Spannable.SPAN_MARK_MARK);
        }

        /**
         * Removes the last marker of the given class that getSpans reports and, if text was added
         * after its position, applies every span in whats over that range.
         */
        private static void replaceSpanRange(Editable to, Class<?> markerSpan, Object... whats) {
            final int len = to.length();
            final Object obj = findLastSpan(to, markerSpan);
            final int where = to.getSpanStart(obj);
            to.removeSpan(obj);
            
            if (where != len) {
                for (Object what : whats) {
                    to.setSpan(what, where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }

        private static Object findLastSpan(Spanned text, Class<?> kind) {
            Object[] objs = text.getSpans(0, text.length(), kind);
            if (objs.length == 0) {
                return null;
            } else {
                return objs[objs.length - 1];
            }
        }
    }
}
