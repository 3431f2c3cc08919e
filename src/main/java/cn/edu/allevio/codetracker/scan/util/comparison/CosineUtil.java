package cn.edu.allevio.codetracker.scan.util.comparison;

import cn.edu.allevio.codetracker.scan.util.StringHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Cosine similarity of code, over bags of tokens or of character n-grams. Callers take a node as
 * similar above 0.6 (signatures, fields, statements, annotations) or 0.9 (method bodies).
 */
public class CosineUtil {

    /**
     * Names, numbers and single symbols; commas are left out, as they separate the tokens of
     * {@link #diffBody(String)}.
     */
    private static final Pattern TOKEN = Pattern.compile("[A-Za-z_$][A-Za-z0-9_$]*|\\d+(?:\\.\\d+)?|[^\\s\\w$,]");

    private CosineUtil() {
    }

    /**
     * @return the cosine of the code tokens of the two texts, comments left out; NaN when one has none
     */
    public static double cosineSimilarity(String a, String b) {
        return cosineSimilarity(tokenize(a), tokenize(b));
    }

    /**
     * @return the cosine of the two token bags (blank tokens left out); NaN when one is empty
     */
    public static double cosineSimilarity(List<?> a, List<?> b) {
        Map<Object, Integer> va = count(a);
        Map<Object, Integer> vb = count(b);
        double dot = 0;
        for (Map.Entry<Object, Integer> e : va.entrySet()) {
            dot += (double) e.getValue() * vb.getOrDefault(e.getKey(), 0);
        }
        // one square root of the product keeps equal bags at exactly 1.0
        return dot / Math.sqrt(norm(va) * norm(vb));
    }

    /**
     * Compares the characters of the texts, blanks left out, as n-grams: 3-grams for "statement",
     * 2-grams for the short texts of "method" signatures and "field" declarations.
     */
    public static double cosineSimilarityWithoutTokenize(String a, String b, String kind) {
        int n = "statement".equals(kind) ? 3 : 2;
        return cosineSimilarity(grams(a, n), grams(b, n));
    }

    /**
     * @return the body without comments and blanks, for comparisons that ignore layout
     */
    public static String plainBody(String body) {
        return body == null ? "" : StringHandler.removeComment(body).replaceAll("\\s+", "");
    }

    /**
     * @return the code tokens of the body joined by commas ("" when there are none)
     */
    public static String diffBody(String body) {
        return String.join(",", tokenize(body));
    }

    /**
     * @return the comma-joined tokens minus the comma-joined subtract tokens, each subtract token
     * taking away one occurrence, in the order of tokens
     */
    public static String diff(String tokens, String subtract) {
        Map<Object, Integer> remove = count(Arrays.asList(subtract.split(",")));
        List<String> rest = new ArrayList<>();
        for (String token : tokens.split(",")) {
            int left = remove.getOrDefault(token, 0);
            if (left > 0) {
                remove.put(token, left - 1);
            } else if (!token.isEmpty()) {
                rest.add(token);
            }
        }
        return String.join(",", rest);
    }

    private static List<String> tokenize(String code) {
        List<String> tokens = new ArrayList<>();
        if (code == null) {
            return tokens;
        }
        Matcher m = TOKEN.matcher(StringHandler.removeComment(code));
        while (m.find()) {
            tokens.add(m.group());
        }
        return tokens;
    }

    private static List<String> grams(String text, int n) {
        List<String> grams = new ArrayList<>();
        String s = text == null ? "" : text.replaceAll("\\s+", "");
        if (!s.isEmpty() && s.length() < n) {
            grams.add(s);
        }
        for (int i = 0; i + n <= s.length(); i++) {
            grams.add(s.substring(i, i + n));
        }
        return grams;
    }

    private static Map<Object, Integer> count(List<?> tokens) {
        Map<Object, Integer> counts = new HashMap<>();
        for (Object t : tokens) {
            if (t != null && !t.toString().isEmpty()) {
                counts.merge(t, 1, Integer::sum);
            }
        }
        return counts;
    }

    private static double norm(Map<Object, Integer> v) {
        double sum = 0;
        for (int c : v.values()) {
            sum += (double) c * c;
        }
        return sum;
    }
}
