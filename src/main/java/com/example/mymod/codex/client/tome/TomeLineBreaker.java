package com.example.mymod.codex.client.tome;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

/**
 * Line breaking aware of Chinese punctuation: closing marks stay with the preceding text,
 * opening marks move to the next line, and Latin or numeric tokens are kept whole where
 * possible.
 */
final class TomeLineBreaker {

    /** Marks no line may start with. */
    private static final String CLOSING = "\uff0c\u3002\u3001\uff1b\uff1a\uff01\uff1f\u300d\u300f\uff09\u3011\u300b\u3009\u2026,.;:!?)]}%\u00b7\uff5e";
    /** Marks no line may end on; a break after one moves the break back before this mark. */
    private static final String OPENING = "\u300c\u300e\uff08\u3010\u300a\u3008([{";
    /**
     * This caps how far a line may hang past the limit to two closing marks, so a longer run of
     * them still wraps.
     */
    private static final int MAX_HANGING = 2;

    private TomeLineBreaker() {
    }

    /**
     * Wraps {@code text} to lines at most {@code limit} wide as measured by {@code widthOf}. Hard
     * {@code \n} breaks survive; every paragraph yields at least its own single line.
     */
    static List<String> lines(String text, int limit, ToIntFunction<String> widthOf) {
        List<String> lines = new ArrayList<>();
        // The limit of -1 keeps trailing empty strings, so a trailing newline still produces a
        // final blank line.
        for (String paragraph : text.split("\n", -1)) {
            // A blank paragraph is a blank line.
            if (paragraph.isEmpty()) {
                lines.add("");
                continue;
            }
            int start = 0;
            while (start < paragraph.length()) {
                int end = fitEnd(paragraph, start, limit, widthOf);
                if (end >= paragraph.length()) {
                    lines.add(paragraph.substring(start));
                    break;
                }
                int cut = chooseBreak(paragraph, start, end);
                // Trailing spaces are removed here, and the spaces leading the next line are
                // skipped below, so breaks never leave visible spaces at either end.
                lines.add(paragraph.substring(start, cut).stripTrailing());
                start = cut;
                while (start < paragraph.length() && paragraph.charAt(start) == ' ') {
                    start++;
                }
            }
        }
        return lines;
    }

    private static int fitEnd(String text, int start, int limit, ToIntFunction<String> widthOf) {
        int width = 0;
        for (int index = start; index < text.length();) {
            // The text is stepped by code point so a surrogate pair is measured as one glyph and
            // never split.
            int step = Character.charCount(text.codePointAt(index));
            width += widthOf.applyAsInt(text.substring(index, index + step));
            // The first glyph is always accepted, even when it alone is wider than the limit, so
            // every line makes progress.
            if (width > limit && index > start) {
                return index;
            }
            index += step;
        }
        return text.length();
    }

    private static int chooseBreak(String text, int start, int end) {
        int cut = end;
        // Up to MAX_HANGING closing marks stay on the current line, hanging past the limit,
        // rather than opening the next line.
        int hung = 0;
        // Hanging marks are taken only when the mark starts the next line, that is at the cut
        // itself.
        while (cut < text.length() && hung < MAX_HANGING && CLOSING.indexOf(text.charAt(cut)) >= 0) {
            cut++;
            hung++;
        }
        if (hung > 0) {
            return cut;
        }
        // Never leave an opening mark at the end of a line; never cut back to `start`, so each
        // line holds at least one character.
        if (cut - 1 > start && OPENING.indexOf(text.charAt(cut - 1)) >= 0) {
            return cut - 1;
        }
        // Keep a Latin or numeric token whole by breaking in front of it where possible.
        if (word(text.charAt(cut - 1)) && word(text.charAt(cut))) {
            // When the whole line is one token the loop finds no break, and the cut stays at end,
            // splitting the token.
            for (int i = cut - 1; i > start; i--) {
                if (!word(text.charAt(i - 1)) || !word(text.charAt(i))) {
                    return i;
                }
            }
        }
        return Math.max(start + 1, cut);
    }

    private static boolean word(char c) {
        // Only ASCII is counted as part of a word, so CJK characters can always be broken between.
        return c < 0x80 && (Character.isLetterOrDigit(c) || c == '%' || c == '.' || c == '+' || c == '-' || c == '/');
    }
}
