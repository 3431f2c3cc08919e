package cn.edu.allevio.codetracker.scan.domain.projectinfo;

import cn.edu.allevio.codetracker.scan.jgit.CodeTrackerJGitHelper;

import lombok.Data;

/**
 * What every record of one scanned commit shares: repository, commit, its parent and committer.
 */
@Data
public class OneScanCommonData {
    private String repoUuid;
    private String repoPath;
    private String branch;
    private String commit;
    /**
     * The parent the commit is compared with; null for an initial scan and for the parent's own data.
     */
    private String preCommit;
    private String committer;
    /**
     * "yyyy-MM-dd HH:mm:ss"
     */
    private String commitDate;

    /**
     * Reads the commit's committer name and commit date through the git helper.
     */
    public static OneScanCommonData constructCommonInfo(String repoPath, String repoUuid, String branch, String commit,
                                                        String preCommit, CodeTrackerJGitHelper jGitHelper) {
        OneScanCommonData data = new OneScanCommonData();
        data.setRepoPath(repoPath);
        data.setRepoUuid(repoUuid);
        data.setBranch(branch);
        data.setCommit(commit);
        data.setPreCommit(preCommit);
        data.setCommitter(jGitHelper.getCommitter(commit));
        data.setCommitDate(jGitHelper.getCommitTime(commit));
        return data;
    }
}
