/*
 * Drives the scan lifecycle over HTTP: an initial scan of three commits followed by an update scan
 * of one new commit, a scan that fails partway through saving, the status of an unknown
 * repository, deleting one repository's rows, and a call to the statistics service. Status answers
 * carry the counts and the initialScan flag, and code_tracker_scanned_commit shows which commits
 * were recorded.
 */
package cn.edu.allevio.codetracker.scan.service;

import cn.edu.allevio.codetracker.scan.ScanTestSupport;
import cn.edu.allevio.codetracker.scan.component.CodeTrackerRestInterfaceManager;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The scan process over HTTP: scan records, update scans, status and deletion.
 */
class ScanProcessTest extends ScanTestSupport {

    @Autowired
    CodeTrackerRestInterfaceManager rest;

    private static final String JS = "function f(a) {\n  return a + 1;\n}\n";

    @Test
    void initialScanThenUpdateScanOfNewCommitsOnly() throws Exception {
        String repo = newRepo();
        String first = commit(repo, Map.of("a.js", JS));
        commit(repo, Map.of("b.js", JS));
        // JS holds a single "1", so this turns "a + 1" into "a + 2".
        String third = commit(repo, Map.of("a.js", JS.replace("1", "2")));
        JSONObject status = scan(repo, first, third);
        assertEquals("complete", status.getString("scanStatus"));
        // Starting at the first commit means all three commits are counted and scanned, and the
        // run is flagged as initial.
        assertEquals(3, status.getIntValue("totalCommitCount"));
        assertEquals(3, status.getIntValue("scannedCommitCount"));
        assertTrue(status.getBooleanValue("initialScan"));

        String fourth = commit(repo, Map.of("b.js", JS.replace("a + 1", "a - 1")));
        // A null begin commit continues from what was scanned before, so only fourth is counted.
        // Its edit to f(a) in b.js is a CHANGE at version 2.
        status = scan(repo, null, fourth);
        assertEquals("complete", status.getString("scanStatus"));
        assertEquals(1, status.getIntValue("totalCommitCount"));
        assertFalse(status.getBooleanValue("initialScan"));
        assertEquals(List.of("b.js|CHANGE|2|f(a)"), rawRows("method", repo, fourth));
        // Three commits from the first scan plus one from the update scan.
        assertEquals(4, jdbc.queryForObject("SELECT COUNT(*) FROM code_tracker_scanned_commit WHERE repo_uuid = ?",
                Integer.class, repo));
    }

    @Test
    void failedSaveFailsTheScanAndRecordsNoCommit() throws Exception {
        String repo = newRepo();
        String commit = commit(repo, Map.of("g.cpp", "namespace n {\nint g() {\n  return 1;\n}\n}\n"));
        // the namespace records are written after the file, class, method and statement records
        jdbc.execute("RENAME TABLE raw_namespace TO raw_namespace_away");
        // With raw_namespace renamed away, its insert fails after the file, class, method and
        // statement writes. The finally block restores the table even if the assertion fails, so
        // later tests still find it.
        try {
            assertEquals("failed", scan(repo, commit, commit).getString("scanStatus"));
        } finally {
            jdbc.execute("RENAME TABLE raw_namespace_away TO raw_namespace");
        }
        // A failed save records no scanned commit, so the commit is scanned again next time.
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM code_tracker_scanned_commit WHERE repo_uuid = ?",
                Integer.class, repo));
    }

    @Test
    void unknownRepoHasEmptyStatus() {
        // The status answer's data is null for a repository that was never scanned.
        assertNull(status("no-such-repo"));
    }

    @Test
    void deleteEmptiesOnlyThatRepo() throws Exception {
        String[] repos = {newRepo(), newRepo()};
        for (String repo : repos) {
            // Both repositories get the same content, so they produce rows in the same tables.
            String commit = commit(repo, Map.of("a.js", "import x from 'x';\n" + JS, "g.cpp", "namespace n {\nint g() {\n  return 1;\n}\n}\n"));
            scan(repo, commit, commit);
        }
        // Every table in the current schema that has a repo_uuid column is checked, so tables
        // added later are covered too.
        List<String> tables = jdbc.queryForList("SELECT table_name FROM information_schema.columns WHERE table_schema = DATABASE()"
                + " AND column_name = 'repo_uuid'", String.class);
        http.delete("/codetracker/repo/" + repos[0]);
        // Rows may still be removed after the HTTP call returns, so this polls up to 100 times at
        // 100 ms, about ten seconds.
        for (int i = 0; i < 100 && count(tables, repos[0]) > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, count(tables, repos[0]));
        // More than 10 rows must remain for the other repository, so deletion is limited to the
        // one uuid.
        assertTrue(count(tables, repos[1]) > 10);
    }

    /**
     * Sums the repository's rows over all the listed tables; the table names come from
     * information_schema and are concatenated into each query.
     */
    private int count(List<String> tables, String repo) {
        return tables.stream().mapToInt(table -> jdbc.queryForObject(
                "SELECT COUNT(*) FROM " + table + " WHERE repo_uuid = ?", Integer.class, repo)).sum();
    }

    @Test
    void statisticsServiceIsToldOfTheScan() {
        // A true result means the call to the statistics service for this repository id succeeded.
        assertTrue(rest.updateStatisticData("test-repo"));
    }
}
