/*
 * Checks that MyersDiff.getDiffMatchLines maps unchanged current lines to their previous 1-based
 * line numbers, lists added current lines and deleted previous lines, and returns null when an
 * input is null.
 */
package cn.edu.allevio.codetracker.scan.util.myers.diff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MyersDiffTest {

    @Test
    void unchangedLinesMapCurToPreAroundInsertDeleteAndReplace() {
        // x inserted after a, d deleted, e replaced by E
        MyersDifference d = MyersDiff.getDiffMatchLines("a\nb\nc\nd\ne\n", "a\nx\nb\nc\nE\n");
        // Keys are current line numbers and values previous ones, so b (current 3) maps to
        // previous 2.
        assertEquals(Map.of(1, 1, 3, 2, 4, 3), d.matchLines);
        assertEquals(List.of(2, 5), d.addLines);
        assertEquals(List.of(4, 5), d.deleteLines);
    }

    @Test
    void sameTextHasNoEditsAndMissingTextNoDiff() {
        MyersDifference d = MyersDiff.getDiffMatchLines("int a;\nint b;", "int a;\nint b;");
        assertEquals(Map.of(1, 1, 2, 2), d.matchLines);
        assertTrue(d.addLines.isEmpty() && d.deleteLines.isEmpty());
        // a line moved down: the lines it passes keep their match
        d = MyersDiff.getDiffMatchLines("f();\ng();\nh();\n", "g();\nh();\nf();\n");
        // The moved f gets no entry.
        assertEquals(Map.of(1, 2, 2, 3), d.matchLines);
        assertNull(MyersDiff.getDiffMatchLines(null, "a"));
    }
}
