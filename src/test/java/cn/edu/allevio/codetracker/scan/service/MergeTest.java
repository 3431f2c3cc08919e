package cn.edu.allevio.codetracker.scan.service;

import cn.edu.allevio.codetracker.scan.ScanTestSupport;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Two branches change different functions of one file (one also adds a file) and are merged.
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
        String mergeCommit = merge(repo, "feature");

        assertEquals("complete", scan(repo, base, mergeCommit).getString("scanStatus"));
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM code_tracker_scanned_commit WHERE repo_uuid = ? AND commit_id = ?",
                Integer.class, repo, mergeCommit));
        // what the merge brought from one branch is not added again
        for (String table : List.of("file", "method", "statement")) {
            assertEquals(List.of(), jdbc.queryForList("SELECT change_relation FROM raw_" + table
                    + " WHERE repo_uuid = ? AND commit_id = ? AND change_relation = 'ADD'", String.class, repo, mergeCommit), table);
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
