package cn.edu.allevio.common.jgit;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevSort;
import org.eclipse.jgit.revwalk.RevWalk;

/**
 * Reads the history of one local repository and moves its working tree. Git failures are thrown
 * as unchecked exceptions.
 */
public class JGitHelper {

    protected final Repository repository;
    protected final Git git;

    public JGitHelper(String repoPath) {
        try {
            this.git = Git.open(new File(repoPath));
        } catch (IOException e) {
            throw new UncheckedIOException("no git repository at " + repoPath, e);
        }
        this.repository = git.getRepository();
    }

    /**
     * @return the author time of the commit, "yyyy-MM-dd HH:mm:ss" in the service's time zone
     */
    public String getAuthorTime(String commit) {
        return formatTime(parseCommit(commit).getAuthorIdent().getWhen());
    }

    /**
     * @param endCommit the last commit; the branch head when null or empty
     * @return every commit reachable from endCommit, parents before children
     */
    public List<String> getCommitList(String branch, String endCommit) {
        List<String> commits = new ArrayList<>();
        try (RevWalk walk = new RevWalk(repository)) {
            walk.markStart(walk.parseCommit(resolve(endCommit == null || endCommit.isEmpty() ? branch : endCommit)));
            walk.sort(RevSort.TOPO);
            walk.sort(RevSort.REVERSE, true);
            for (RevCommit c : walk) {
                commits.add(c.getName());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return commits;
    }

    /**
     * Forces the working tree to the commit (detached HEAD) or to the branch of that name;
     * local changes to tracked files are overwritten.
     */
    public void checkout(String commit) {
        try {
            git.checkout().setName(commit).setForced(true).call();
        } catch (GitAPIException e) {
            throw new IllegalStateException("checkout of " + commit + " failed", e);
        }
    }

    public void close() {
        git.close();
    }

    protected ObjectId resolve(String revision) throws IOException {
        ObjectId id = repository.resolve(revision);
        if (id == null) {
            throw new IllegalArgumentException("unknown revision " + revision);
        }
        return id;
    }

    protected RevCommit parseCommit(String commit) {
        try (RevWalk walk = new RevWalk(repository)) {
            return walk.parseCommit(resolve(commit));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    protected static String formatTime(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }
}
