package cn.edu.allevio.common.scan;

import cn.edu.allevio.common.domain.po.scan.RepoScan;

import lombok.AllArgsConstructor;
import lombok.Data;

import java.util.List;

/**
 * What a tool scan works on during one run; initialScan holds only until the first commit is done.
 */
@Data
@AllArgsConstructor
public class ScanData {
    private String repoUuid;
    private String branch;
    private String repoPath;
    private boolean initialScan;
    private List<String> toScanCommitList;
    private RepoScan repoScan;
}
