package cn.edu.allevio.codetracker.scan.util.myers.diff;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The line diff of two texts; all line numbers are 1-based.
 */
public class MyersDifference {
    /**
     * Each unchanged line of the current text mapped to its line in the previous text.
     */
    public Map<Integer, Integer> matchLines = new HashMap<>();
    /**
     * Lines of the current text that the diff inserts or replaces.
     */
    public List<Integer> addLines = new ArrayList<>();
    /**
     * Lines of the previous text that the diff deletes or replaces.
     */
    public List<Integer> deleteLines = new ArrayList<>();
}
