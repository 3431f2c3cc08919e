package cn.edu.allevio.codetracker.scan.util;

import java.util.regex.Pattern;

/**
 * Text helpers for source code of JavaScript, Python and C++.
 */
public class StringHandler {

    private StringHandler() {
    }

    /**
     * @return a regex that matches s literally, for String.replaceFirst
     */
    public static String escapeExprSpecialWord(String s) {
        return Pattern.quote(s);
    }

    /**
     * Removes comments: line and block comments of JavaScript and C++, and Python's "#" where it
     * starts the text or follows a blank (so "#include" lines go too, but JavaScript's "this.#x"
     * stays). Text inside '', "" and `` literals is kept.
     */
    public static String removeComment(String s) {
        StringBuilder out = new StringBuilder(s.length());
        char quote = 0;
        int n = s.length();
        for (int i = 0; i < n; i++) {
            char c = s.charAt(i);
            char next = i + 1 < n ? s.charAt(i + 1) : 0;
            if (quote != 0) {
                out.append(c);
                if (c == '\\' && next != 0) {
                    out.append(next);
                    i++;
                } else if (c == quote) {
                    quote = 0;
                }
            } else if (c == '"' || c == '\'' || c == '`') {
                quote = c;
                out.append(c);
            } else if (c == '/' && next == '*') {
                int end = s.indexOf("*/", i + 2);
                i = end < 0 ? n : end + 1;
            } else if (c == '/' && next == '/' || c == '#' && (i == 0 || Character.isWhitespace(s.charAt(i - 1)))) {
                while (i + 1 < n && s.charAt(i + 1) != '\n') {
                    i++;
                }
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
