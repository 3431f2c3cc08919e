package cn.edu.allevio.common.scan;

import cn.edu.allevio.common.component.BaseRepoRestManager;
import cn.edu.allevio.common.domain.po.scan.RepoScan;
import cn.edu.allevio.common.jgit.JGitHelper;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.scheduling.annotation.Async;

/**
 * The scan of a repository, commit by commit, with each tool that the repository has; the
 * subclass keeps the scan records and makes the tool scans.
 */
public abstract class BaseScanProcess {

    private static final Logger log = LogManager.getLogger();

    private static final String SCANNING = "scanning";
    private static final String COMPLETE = "complete";
    private static final String FAILED = "failed";

    private final ApplicationContext applicationContext;

    protected BaseScanProcess(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * Scans the branch up to endCommit (its head when empty), parents before children, leaving out
     * the commits scanned before. With a beginCommit it is an initial scan from that commit; without
     * one it goes on after the last scanned commit (from the first commit when none was scanned).
     */
    @Async("taskExecutor")
    public void scan(String repoUuid, String branch, String beginCommit, String endCommit) {
        String repoPath = applicationContext.getBean(BaseRepoRestManager.class).getCodeServiceRepo(repoUuid);
        for (String tool : getToolsByRepo(repoUuid)) {
            scanWithTool(repoUuid, branch, beginCommit, endCommit, repoPath, tool);
        }
    }

    private void scanWithTool(String repoUuid, String branch, String beginCommit, String endCommit, String repoPath, String tool) {
        JGitHelper jGitHelper = new JGitHelper(repoPath);
        try {
            List<String> commits = jGitHelper.getCommitList(branch, endCommit);
            Set<String> scanned = new HashSet<>(getScannedCommitList(repoUuid, tool));
            boolean hasBegin = beginCommit != null && !beginCommit.isEmpty();
            int from = hasBegin ? commits.indexOf(beginCommit) : commits.indexOf(getLastedScannedCommit(repoUuid, tool)) + 1;
            if (from < 0) {
                log.error("begin commit {} is not on branch {} of repo {}", beginCommit, branch, repoUuid);
                return;
            }
            List<String> toScan = commits.subList(from, commits.size()).stream().filter(c -> !scanned.contains(c)).collect(Collectors.toList());
            if (toScan.isEmpty()) {
                log.info("repo {} has no commit to scan", repoUuid);
                return;
            }
            boolean initialScan = hasBegin ? toScan.get(0).equals(beginCommit) : scanned.isEmpty();

            RepoScan repoScan = getRepoScan(repoUuid, tool, branch);
            repoScan = repoScan == null ? new RepoScan() : repoScan;
            repoScan.setRepoUuid(repoUuid);
            repoScan.setBranch(branch);
            repoScan.setTool(tool);
            repoScan.setStartCommit(toScan.get(0));
            repoScan.setEndCommit(toScan.get(toScan.size() - 1));
            repoScan.setStartScanTime(new Date());
            repoScan.setEndScanTime(null);
            repoScan.setTotalCommitCount(toScan.size());
            repoScan.setScannedCommitCount(0);
            repoScan.setScanStatus(SCANNING);
            repoScan.setInitialScan(initialScan);
            insertRepoScan(repoScan);

            AbstractToolScan toolScan = getToolScan(tool);
            toolScan.scanData = new ScanData(repoUuid, branch, repoPath, initialScan, toScan, repoScan);
            boolean success = scanCommits(toolScan, jGitHelper, repoScan, toScan);
            // the working tree goes back to the branch it was scanned on
            jGitHelper.checkout(branch);
            repoScan.setScanStatus(success ? COMPLETE : FAILED);
            repoScan.setEndScanTime(new Date());
            updateRepoScan(repoScan);
            toolScan.cleanUpForScan();
        } finally {
            jGitHelper.close();
        }
    }

    /**
     * Each commit is checked out before it is scanned; the first that fails stops the run.
     */
    private boolean scanCommits(AbstractToolScan toolScan, JGitHelper jGitHelper, RepoScan repoScan, List<String> commits) {
        try {
            toolScan.prepareForScan();
            for (String commit : commits) {
                jGitHelper.checkout(commit);
                toolScan.prepareForOneScan(commit);
                if (!toolScan.scanOneCommit(commit)) {
                    log.error("scan of commit {} failed", commit);
                    return false;
                }
                toolScan.cleanUpForOneScan(commit);
                repoScan.setScannedCommitCount(repoScan.getScannedCommitCount() + 1);
            }
            return true;
        } catch (Exception e) {
            log.error("scan of repo {} failed", repoScan.getRepoUuid(), e);
            return false;
        }
    }

    protected abstract String[] getToolsByRepo(String repoUuid);

    /**
     * @return the scanned commits in the order they were scanned
     */
    protected abstract List<String> getScannedCommitList(String repoUuid, String tool);

    /**
     * @return the last scanned commit, "" when none
     */
    protected abstract String getLastedScannedCommit(String repoUuid, String tool);

    /**
     * @return the repository's latest scan record, or null
     */
    protected abstract RepoScan getRepoScan(String repoUuid, String tool, String branch);

    protected abstract void insertRepoScan(RepoScan repoScan);

    public abstract void updateRepoScan(RepoScan repoScan);

    protected abstract AbstractToolScan getToolScan(String tool);

    public abstract void deleteRepo(String repoUuid);
}
