package cn.edu.allevio.codetracker.scan.jgit;

import cn.edu.allevio.common.jgit.JGitHelper;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.diff.Edit;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.util.io.DisabledOutputStream;

/**
 * The git questions of the code tracker: history, changed files and edited lines of a commit.
 */
public class CodeTrackerJGitHelper extends JGitHelper {

    private static final Logger log = LogManager.getLogger();

    public CodeTrackerJGitHelper(String repoPath) {
        super(repoPath);
    }

    /**
     * @param commit the newest commit; the branch head when null
     * @return every commit reachable from it, mapped to its parent ids
     */
    public Map<String, List<String>> getSon2ParentCommitMap(String commit, String branch) {
        Map<String, List<String>> son2Parents = new HashMap<>();
        try (RevWalk walk = new RevWalk(repository)) {
            walk.markStart(walk.parseCommit(resolve(commit == null ? branch : commit)));
            for (RevCommit c : walk) {
                son2Parents.put(c.getName(), Arrays.stream(c.getParents()).map(RevCommit::getName).collect(Collectors.toList()));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return son2Parents;
    }

    /**
     * @return for each parent of the commit, the repo-relative paths (native separators) under
     * "ADD", "DELETE", "CHANGE" and "RENAME" (written "old:new", found as git finds renames), all
     * four always present; empty for a root commit
     */
    public Map<String, Map<String, List<String>>> getDiffFileList(String commit) {
        Map<String, Map<String, List<String>>> result = new LinkedHashMap<>();
        RevCommit revCommit = parseCommit(commit);
        for (RevCommit parent : revCommit.getParents()) {
            Map<String, List<String>> changes = new HashMap<>(8);
            for (String type : new String[]{"ADD", "DELETE", "CHANGE", "RENAME"}) {
                changes.put(type, new ArrayList<>());
            }
            for (DiffEntry entry : diff(parent, revCommit)) {
                String oldPath = localize(entry.getOldPath());
                String newPath = localize(entry.getNewPath());
                switch (entry.getChangeType()) {
                    case ADD:
                    case COPY:
                        changes.get("ADD").add(newPath);
                        break;
                    case DELETE:
                        changes.get("DELETE").add(oldPath);
                        break;
                    case MODIFY:
                        changes.get("CHANGE").add(newPath);
                        break;
                    case RENAME:
                        changes.get("RENAME").add(oldPath + ":" + newPath);
                        break;
                    default:
                        break;
                }
            }
            result.put(parent.getName(), changes);
        }
        return result;
    }

    /**
     * Puts the working tree at the commit, logging where it goes.
     */
    public void tryCheckout(String commit) {
        log.info("checkout {}", commit);
        checkout(commit);
    }

    /**
     * @return under "pre" (keyed by the old path) and "cur" (keyed by the new path), for each file
     * that the two commits differ in, the 1-based lines of that side covered by INSERT, DELETE and
     * REPLACE edits (all three keys present); paths are repo-relative with "/" like FileNode paths
     */
    public Map<String, Map<String, Map<Edit.Type, List<Integer>>>> getEditRange(String preCommit, String commit) {
        Map<String, Map<String, Map<Edit.Type, List<Integer>>>> editRange = new HashMap<>(4);
        Map<String, Map<Edit.Type, List<Integer>>> pre = new HashMap<>();
        Map<String, Map<Edit.Type, List<Integer>>> cur = new HashMap<>();
        editRange.put("pre", pre);
        editRange.put("cur", cur);
        try (DiffFormatter formatter = newFormatter()) {
            for (DiffEntry entry : formatter.scan(parseCommit(preCommit).getTree(), parseCommit(commit).getTree())) {
                Map<Edit.Type, List<Integer>> preLines = emptyRange();
                Map<Edit.Type, List<Integer>> curLines = emptyRange();
                for (Edit edit : formatter.toFileHeader(entry).toEditList()) {
                    if (edit.getType() == Edit.Type.EMPTY) {
                        continue;
                    }
                    for (int line = edit.getBeginA() + 1; line <= edit.getEndA(); line++) {
                        preLines.get(edit.getType()).add(line);
                    }
                    for (int line = edit.getBeginB() + 1; line <= edit.getEndB(); line++) {
                        curLines.get(edit.getType()).add(line);
                    }
                }
                if (entry.getChangeType() != DiffEntry.ChangeType.ADD) {
                    pre.put(entry.getOldPath(), preLines);
                }
                if (entry.getChangeType() != DiffEntry.ChangeType.DELETE) {
                    cur.put(entry.getNewPath(), curLines);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return editRange;
    }

    private List<DiffEntry> diff(RevCommit parent, RevCommit commit) {
        try (DiffFormatter formatter = newFormatter(); RevWalk walk = new RevWalk(repository)) {
            ObjectId parentTree = walk.parseCommit(parent).getTree();
            return formatter.scan(parentTree, commit.getTree());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private DiffFormatter newFormatter() {
        DiffFormatter formatter = new DiffFormatter(DisabledOutputStream.INSTANCE);
        formatter.setRepository(repository);
        formatter.setDetectRenames(true);
        return formatter;
    }

    private static Map<Edit.Type, List<Integer>> emptyRange() {
        Map<Edit.Type, List<Integer>> range = new EnumMap<>(Edit.Type.class);
        for (Edit.Type type : new Edit.Type[]{Edit.Type.INSERT, Edit.Type.DELETE, Edit.Type.REPLACE}) {
            range.put(type, new ArrayList<>());
        }
        return range;
    }

    private static String localize(String gitPath) {
        return gitPath.replace('/', File.separatorChar);
    }

    /**
     * @return the committer's name of the commit
     */
    public String getCommitter(String commit) {
        return parseCommit(commit).getCommitterIdent().getName();
    }

    /**
     * @return the commit time, "yyyy-MM-dd HH:mm:ss" in the service's time zone
     */
    public String getCommitTime(String commit) {
        return formatTime(parseCommit(commit).getCommitterIdent().getWhen());
    }
}
