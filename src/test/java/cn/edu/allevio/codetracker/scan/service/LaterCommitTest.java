/*
 * Scans two commits for each language and checks that the second commit's rows hold only what
 * changed. Every non-ADD row must link by meta_uuid to an ADD row of the first commit, deleted
 * methods must be flagged in meta, and a renamed file's method must keep its record.
 * scanTwoCommits fills the repo and commit fields that assertTracked and the later checks read, so
 * it runs first in each test. Two JavaScript cases check that reordering functions records nothing
 * for them, and that moving a function into a new class records its statement as added and
 * deleted.
 */
package cn.edu.allevio.codetracker.scan.service;

import cn.edu.allevio.codetracker.scan.ScanTestSupport;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A later commit changes a method and a field, adds a statement, adds, deletes and renames a file:
 * only what changed is recorded, each element under its first root uuid with its version.
 */
class LaterCommitTest extends ScanTestSupport {

    /**
     * These are instance fields; each test gets a new instance, so they are filled again by every
     * test.
     */
    private String repo;
    private String first;
    private String second;

    /**
     * a.X is changed from aBefore to aAfter, d.X deleted, r.X renamed to r2.X, n.X added.
     */
    private void scanTwoCommits(String ext, String aBefore, String aAfter, String gone, String moved, String fresh) throws Exception {
        repo = newRepo();
        first = commit(repo, Map.of("a." + ext, aBefore, "d." + ext, gone, "r." + ext, moved));
        // A HashMap is used because null values mark deletions here and Map.of rejects nulls.
        Map<String, String> change = new HashMap<>();
        change.put("a." + ext, aAfter);
        change.put("d." + ext, null);
        change.put("r." + ext, null);
        // The content of r is moved unchanged to r2, so git reports a rename rather than a delete
        // plus an add.
        change.put("r2." + ext, moved);
        change.put("n." + ext, fresh);
        second = commit(repo, change);
        // The range starts at the first commit, so both commits are scanned and the first one is
        // stored entirely as added.
        assertEquals("complete", scan(repo, first, second).getString("scanStatus"));
    }

    /**
     * grow names the changed method, expected as CHANGE at version 2; a deletion also gets version
     * 2, and the new file's method gets ADD at version 1. movedSignature must resolve to a single
     * meta row under the new path r2 at version 1, so a rename changes neither root uuid nor
     * version.
     */
    private void assertTracked(String ext, String grow, String keep, String goneSignature, String movedSignature, String freshSignature) {
        List<String> methods = rawRows("method", repo, second);
        assertTrue(methods.containsAll(List.of("a." + ext + "|CHANGE|2|" + grow, "n." + ext + "|ADD|1|" + freshSignature,
                "d." + ext + "|DELETE|2|" + goneSignature)), methods.toString());
        // The check runs on the whole list's text, so the unchanged method's signature may not
        // appear in any row, not even as part of another key.
        assertFalse(methods.toString().contains(keep), methods.toString());
        // every change and deletion is recorded under the root uuid of the element's first record
        for (String table : List.of("file", "class", "method", "field", "statement")) {
            // This counts second-commit rows that are not ADD and have no ADD row of the first
            // commit with the same meta_uuid; zero means every change and deletion points back to
            // the first record. The commits are bound in the order second, then first, to match
            // the two placeholders.
            assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM raw_" + table + " r WHERE r.repo_uuid = ? AND r.commit_id = ?"
                    + " AND r.change_relation <> 'ADD' AND NOT EXISTS (SELECT 1 FROM raw_" + table + " a WHERE a.meta_uuid = r.meta_uuid"
                    + " AND a.change_relation = 'ADD' AND a.commit_id = ?)", Integer.class, repo, second, first), table);
        }
        // DISTINCT yields one value per flag, so List.of(1) means every meta_method row of the
        // deleted file is flagged as deleted.
        assertEquals(List.of(1), jdbc.queryForList("SELECT DISTINCT is_deleted FROM meta_method WHERE repo_uuid = ? AND file_path = ?",
                Integer.class, repo, "d." + ext));
        // the renamed file's method keeps its root uuid and version under the new path
        assertEquals(List.of("r2." + ext + "|1"), jdbc.queryForList("SELECT CONCAT(m.file_path, '|', m.version) FROM meta_method m"
                + " JOIN raw_method a ON a.meta_uuid = m.uuid AND a.commit_id = ? WHERE m.repo_uuid = ? AND m.signature = ?",
                String.class, first, repo, movedSignature));
    }

    @Test
    void javaScript() throws Exception {
        scanTwoCommits("js", "class Box {\n  size = { w: 1 };\n  grow(n) {\n    const k = n * 2;\n    return k + 1;\n  }\n"
                        + "  keep() {\n    return 42;\n  }\n}\n",
                "class Box {\n  size = { w: 9 };\n  grow(n) {\n    const k = n * 5;\n    console.log(k);\n    return k + 1;\n  }\n"
                        + "  keep() {\n    return 42;\n  }\n}\n",
                "function gone(x) {\n  return x * 3;\n}\n", "function moved(y) {\n  const z = y + 10;\n  return z;\n}\n",
                "function fresh() {\n  return 0;\n}\n");
        assertTracked("js", "grow(n)", "keep()", "gone(x)", "moved(y)", "fresh()");
        // Changing the object literal's value is recorded as a change of the field keyed "w".
        assertTrue(rawRows("field", repo, second).contains("a.js|CHANGE|2|w"));
        // The statement added inside a changed method is an ADD at version 1, not part of the
        // method's CHANGE.
        assertTrue(rawRows("statement", repo, second).contains("a.js|ADD|1|console.log(k);"));

        // scanning the commit again after a failed attempt leaves no duplicate rows
        List<String> statements = rawRows("statement", repo, second);
        // Removing the scanned-commit row makes second look unscanned. A null begin commit then
        // rescans it, and equal row counts show the earlier rows were not written twice; the 3
        // methods are grow, fresh and gone.
        jdbc.update("DELETE FROM code_tracker_scanned_commit WHERE repo_uuid = ? AND commit_id = ?", repo, second);
        assertEquals("complete", scan(repo, null, second).getString("scanStatus"));
        assertEquals(statements.size(), rawRows("statement", repo, second).size());
        assertEquals(3, rawRows("method", repo, second).size());
    }

    @Test
    void python() throws Exception {
        scanTwoCommits("py", "def grow(n):\n    k = n * 2\n    return k + 1\n\n\ndef keep():\n    return 42\n",
                "def grow(n):\n    k = n * 5\n    print(k)\n    return k + 1\n\n\ndef keep():\n    return 42\n",
                "def gone(x):\n    return x * 3\n", "def moved(y):\n    z = y + 10\n    return z\n", "def fresh():\n    return 0\n");
        assertTracked("py", "grow(n)", "keep()", "gone(x)", "moved(y)", "fresh()");
        // Python statements are keyed without a trailing semicolon.
        assertTrue(rawRows("statement", repo, second).contains("a.py|ADD|1|print(k)"));
    }

    @Test
    void cpp() throws Exception {
        scanTwoCommits("cpp", "class Box {\npublic:\n    int size = 1;\n    int grow(int n) {\n        int k = n * 2;\n        return k + 1;\n"
                        + "    }\n    int keep() {\n        return 42;\n    }\n};\n",
                "class Box {\npublic:\n    int size = 9;\n    int grow(int n) {\n        int k = n * 5;\n        int m = k;\n"
                        + "        return k + 1;\n    }\n    int keep() {\n        return 42;\n    }\n};\n",
                "int gone(int x) {\n    return x * 3;\n}\n", "int moved(int y) {\n    int z = y + 10;\n    return z;\n}\n",
                "int fresh() {\n    return 0;\n}\n");
        assertTracked("cpp", "grow(int)", "keep()", "gone(int)", "moved(int)", "fresh()");
        // Changing only the initializer of size is recorded as a change of that field at version
        // 2.
        assertTrue(rawRows("field", repo, second).contains("a.cpp|CHANGE|2|size"));
        assertTrue(rawRows("statement", repo, second).contains("a.cpp|ADD|1|int m = k;"));
    }

    @Test
    void movedFunctionKeepsItsRecordAndIsNoChange() throws Exception {
        repo = newRepo();
        String f = "function f(a) {\n  const b = a * 2;\n  return b;\n}\n";
        String g = "function g(c) {\n  if (c > 0) {\n    return c;\n  }\n  return -c;\n}\n";
        first = commit(repo, Map.of("m.js", f + "\n" + g));
        // f and g swap places and h is appended. Only h and its statement are recorded, so the
        // moved functions are matched to their records and count as unchanged.
        second = commit(repo, Map.of("m.js", g + "\n" + f + "\nfunction h() {\n  return 1;\n}\n"));
        assertEquals("complete", scan(repo, first, second).getString("scanStatus"));
        assertEquals(List.of("m.js|ADD|1|h()"), rawRows("method", repo, second));
        assertEquals(List.of("m.js|ADD|1|return 1;"), rawRows("statement", repo, second));
    }

    @Test
    void functionMovedIntoANewClassIsAddedWithItsStatements() throws Exception {
        repo = newRepo();
        first = commit(repo, Map.of("m.js", "function f(a) {\n  return a + 1;\n}\n"));
        second = commit(repo, Map.of("m.js", "class K {\n  f(a) {\n    return a + 1;\n  }\n}\n"));
        assertEquals("complete", scan(repo, first, second).getString("scanStatus"));
        // Rows are ordered by id, so the statement's ADD under the new class method is expected to
        // be stored before the DELETE at version 2 under the old function.
        assertEquals(List.of("m.js|ADD|1|return a + 1;", "m.js|DELETE|2|return a + 1;"), rawRows("statement", repo, second));
    }
}
