/*
 * Builds a two-commit git repository in a temporary folder and checks what CodeTrackerJGitHelper
 * reports about it: changed files per parent grouped by change type, the changed line numbers on
 * each side of a diff, parent links and commit lists, commit metadata, and checkout. The second
 * commit edits a JavaScript file, deletes a Python file, moves the C++ file with a one-token edit
 * and adds a new file. Every assertion goes through one helper instance, which the finally block
 * closes even when an assertion fails.
 */
package cn.edu.allevio.codetracker.scan.jgit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.edu.allevio.codetracker.scan.domain.projectinfo.OneScanCommonData;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.diff.Edit;
import org.eclipse.jgit.lib.PersonIdent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CodeTrackerJGitHelperTest {

    static final String CPP = "#include <string>\nnamespace geo {\nint area(int w, int h) {\n  return w * h;\n}\n"
            + "int perimeter(int w, int h) {\n  return 2 * (w + h);\n}\n}\n";

    /**
     * Parent folders are created first, so nested paths such as src/c.cpp can be written in a
     * fresh repository.
     */
    static void write(Path repo, String path, String text) throws Exception {
        Files.createDirectories(repo.resolve(path).getParent());
        Files.write(repo.resolve(path), text.getBytes());
    }

    static String commit(Git git, String message) throws Exception {
        git.add().addFilepattern(".").call();
        // The first add stages new and modified files, and this one with setUpdate stages
        // deletions. Without it, the deleted b.py and src/c.cpp would stay in the second commit
        // and no rename would be seen.
        git.add().addFilepattern(".").setUpdate(true).call();
        PersonIdent alice = new PersonIdent("alice", "alice@example.com");
        return git.commit().setMessage(message).setAuthor(alice).setCommitter(alice).call().getName();
    }

    @Test
    void changeTypesEditRangesAndHistory(@TempDir Path repo) throws Exception {
        String c1;
        String c2;
        try (Git git = Git.init().setDirectory(repo.toFile()).setInitialBranch("master").call()) {
            write(repo, "a.js", "import x from 'x';\nconst a = 1;\nfunction f() {\n  return a;\n}\n");
            write(repo, "b.py", "def g():\n    return 1\n");
            write(repo, "src/c.cpp", CPP);
            c1 = commit(git, "first");
            write(repo, "a.js", "import x from 'x';\nconst a = 2;\nfunction f() {\n  log(a);\n  return a;\n}\n");
            Files.delete(repo.resolve("b.py"));
            Files.delete(repo.resolve("src/c.cpp"));
            write(repo, "lib/c2.cpp", CPP.replace("w * h", "h * w"));
            write(repo, "e.js", "export const e = 1;\n");
            c2 = commit(git, "second");
        }
        CodeTrackerJGitHelper helper = new CodeTrackerJGitHelper(repo.toString());
        try {
            // The outer map is keyed by parent commit id, and its value maps a change-type name to
            // file paths; c2 has one parent, so there is one entry.
            Map<String, List<String>> types = helper.getDiffFileList(c2).get(c1);
            assertEquals(1, helper.getDiffFileList(c2).size());
            assertEquals(List.of("e.js"), types.get("ADD"));
            assertEquals(List.of("b.py"), types.get("DELETE"));
            assertEquals(List.of("a.js"), types.get("CHANGE"));
            String sep = File.separator;
            // A rename is reported as "old:new" joined with the platform separator, while
            // getEditRange below keys files with forward slashes.
            assertEquals(List.of("src" + sep + "c.cpp:lib" + sep + "c2.cpp"), types.get("RENAME"));
            // The root commit has no parent, so nothing is compared and the map is empty.
            assertTrue(helper.getDiffFileList(c1).isEmpty());

            Map<String, Map<String, Map<Edit.Type, List<Integer>>>> range = helper.getEditRange(c1, c2);
            Map<Edit.Type, List<Integer>> preJs = range.get("pre").get("a.js");
            Map<Edit.Type, List<Integer>> curJs = range.get("cur").get("a.js");
            assertEquals(List.of(2), preJs.get(Edit.Type.REPLACE));
            assertEquals(List.of(), preJs.get(Edit.Type.INSERT));
            assertEquals(List.of(2), curJs.get(Edit.Type.REPLACE));
            assertEquals(List.of(4), curJs.get(Edit.Type.INSERT));
            assertEquals(List.of(4), range.get("pre").get("src/c.cpp").get(Edit.Type.REPLACE));
            assertEquals(List.of(4), range.get("cur").get("lib/c2.cpp").get(Edit.Type.REPLACE));

            // Each commit reachable from c2 is mapped to its parents, and the root commit maps to
            // an empty list.
            assertEquals(Map.of(c2, List.of(c1), c1, List.of()), helper.getSon2ParentCommitMap(c2, "master"));
            // The list runs oldest first; passing c1 as the second argument narrows it to c1
            // alone.
            assertEquals(List.of(c1, c2), helper.getCommitList("master", null));
            assertEquals(List.of(c1), helper.getCommitList("master", c1));
            // Committer and date come from commit c2 through the helper; the date is expected in
            // yyyy-MM-dd HH:mm:ss form.
            OneScanCommonData data = OneScanCommonData.constructCommonInfo(repo.toString(), "r1", "master", c2, c1, helper);
            assertEquals("alice", data.getCommitter());
            assertTrue(data.getCommitDate().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
            assertTrue(helper.getAuthorTime(c1).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

            // Checking out c1 brings back the deleted b.py and removes e.js, which is added later;
            // checking out master restores the second commit's tree.
            helper.tryCheckout(c1);
            assertTrue(Files.exists(repo.resolve("b.py")));
            assertFalse(Files.exists(repo.resolve("e.js")));
            helper.checkout("master");
            assertTrue(Files.exists(repo.resolve("lib/c2.cpp")));
            assertFalse(Files.exists(repo.resolve("src/c.cpp")));
        } finally {
            helper.close();
        }
    }
}
