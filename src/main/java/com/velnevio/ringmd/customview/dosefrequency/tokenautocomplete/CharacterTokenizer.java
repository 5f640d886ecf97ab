/*
 * Splits the text of a MultiAutoCompleteTextView into tokens at any of the given separator
 * characters. findTokenStart and findTokenEnd find the token around the cursor, and terminateToken
 * appends a separator plus a space unless the text already ends with a separator.
 */
package com.velnevio.ringmd.customview.dosefrequency.tokenautocomplete;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.MultiAutoCompleteTextView;

import java.util.ArrayList;

class CharacterTokenizer implements MultiAutoCompleteTextView.Tokenizer {

    private ArrayList<Character> splitChar;

    CharacterTokenizer(char[] array) {
        splitChar = new ArrayList<>(array.length);
        for (char c : array) {
            splitChar.add(c);
        }
    }

    @Override
    public int findTokenStart(CharSequence text, int cursor) {
        int i = cursor;

        // Walk back to just after the previous separator, then skip leading spaces. With the
        // separator ',' and the text "a, bc" with the cursor at 5, the walk stops at 2 and
        // skipping the space gives 3, the start of "bc".
        while (i > 0 && !splitChar.contains(text.charAt(i - 1))) {
            i--;
        }
        while (i < cursor && text.charAt(i) == ' ') {
            i++;
        }
        return i;
    }

    @Override
    public int findTokenEnd(CharSequence text, int cursor) {
        int i = cursor;
        int len = text.length();

        // The end is the index of the next separator at or after the cursor, or the text length if
        // there is none.
        while (i < len) {
            if (splitChar.contains(text.charAt(i))) {
                return i;
            } else {
                i++;
            }
        }
        return len;
    }

    @Override
    public CharSequence terminateToken(CharSequence text) {
        int i = text.length();

        // Trailing spaces are ignored when checking whether the text already ends with a
        // separator.
        while (i > 0 && text.charAt(i - 1) == ' ') {
            i--;
        }

        if (i > 0 && splitChar.contains(text.charAt(i - 1))) {
            return text;
        } else {
            final String replaceChar;
            // When the first separator is a space and others exist, the second one is appended
            // instead. The separators {' ', ','} append ", ".
            if (splitChar.size() > 1 && splitChar.get(0) == 32) {
                replaceChar = splitChar.get(1) + " ";
            } else {
                replaceChar = splitChar.get(0) + " ";
            }

            if (text instanceof Spanned) {
                SpannableString sp = new SpannableString(text + replaceChar);
                // Spans already on the text, such as token chips, are copied onto the lengthened
                // copy so they survive the append.
                TextUtils.copySpansFrom((Spanned) text, 0, text.length(), Object.class,
                        sp, 0);
                return sp;
            } else {
                return text + replaceChar;
            }
        }
    }
}
