package cn.edu.allevio.common.domain.po.scan;

import lombok.Data;

import java.util.Date;

/**
 * One scan run of a repository by a tool: a row of code_tracker_scan.
 */
@Data
public class RepoScan {
    private String repoUuid;
    private String branch;
    private String tool;
    private String startCommit;
    private String endCommit;
    private Date startScanTime;
    private Date endScanTime;
    private int totalCommitCount;
    private int scannedCommitCount;
    private String scanStatus;
    private boolean initialScan;
}
