package cn.edu.allevio.codetracker.scan.service;

import cn.edu.allevio.codetracker.scan.ScanTestSupport;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Two branches change different functions of one file (one also adds a file) and are merged; the
 * merge adds a file of its own.
 */
class MergeTest extends ScanTestSupport {

    @Test
    void mergeRecordsNoRealAddAndOneVersionPerElement() throws Exception {
        String repo = newRepo();
        String base = commit(repo, Map.of("m.js", "function alpha(a) {\n  const x = a + 1;\n  return x;\n}\n\n"
                + "function beta(b) {\n  const y = b * 2;\n  return y;\n}\n"));
        checkout(repo, "feature", true);
        commit(repo, Map.of("m.js", "function alpha(a) {\n  const x = a + 1;\n  return x;\n}\n\n"
                + "function beta(b) {\n  const y = b * 3;\n  return y;\n}\n", "e.js", "function extra() {\n  return 5;\n}\n"));
        checkout(repo, "master", false);
        commit(repo, Map.of("m.js", "function alpha(a) {\n  const x = a + 7;\n  return x;\n}\n\n"
                + "function beta(b) {\n  const y = b * 2;\n  return y;\n}\n"));
        String mergeCommit = merge(repo, "feature", Map.of("n.js", "function fromMerge() {\n  return 6;\n}\n",
                "n.py", "def from_merge():\n    return 6\n"));

        assertEquals("complete", scan(repo, base, mergeCommit).getString("scanStatus"));
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM code_tracker_scanned_commit WHERE repo_uuid = ? AND commit_id = ?",
                Integer.class, repo, mergeCommit));
        // what the merge brought from one branch is not added again, what the merge itself adds is added once
        Map<String, List<String>> added = Map.of("file", List.of("n.js|ADD|1|n.js", "n.py|ADD|1|n.py"),
                "method", List.of("n.js|ADD|1|fromMerge()", "n.py|ADD|1|from_merge()"),
                "statement", List.of("n.js|ADD|1|return 6;", "n.py|ADD|1|return 6"));
        for (Map.Entry<String, List<String>> table : added.entrySet()) {
            assertEquals(table.getValue(), rawRows(table.getKey(), repo, mergeCommit).stream().filter(row -> row.contains("|ADD|"))
                    .sorted().collect(Collectors.toList()), table.getKey());
        }
        // each element keeps one root uuid, and its rows at the merge carry one version: the smaller, as one side left it unchanged
        List<String> merged = jdbc.queryForList("SELECT CONCAT(r.content, '|', r.version) FROM raw_statement r WHERE r.repo_uuid = ?"
                + " AND r.commit_id = ? AND EXISTS (SELECT 1 FROM raw_statement a WHERE a.meta_uuid = r.meta_uuid AND a.commit_id = ?)",
                String.class, repo, mergeCommit, base);
        assertTrue(merged.containsAll(List.of("const x = a + 7;|2", "const y = b * 3;|2")), merged.toString());
        assertEquals(2, jdbc.queryForObject("SELECT MAX(version) FROM raw_method WHERE repo_uuid = ? AND signature = 'beta(b)'",
                Integer.class, repo));
    }
}
