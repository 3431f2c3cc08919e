/*
 * MyBatis mapper for repository scan state. It looks up status and scanned commits by repo uuid,
 * inserts a RepoScan and finds its id and count. It also updates current and previous scans by id
 * and records a scanned commit.
 */
package cn.edu.allevio.codetracker.scan.mapper;

import cn.edu.allevio.common.domain.po.scan.RepoScan;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface ScanMapper {

    RepoScan getRepoScanStatus(@Param("repoUuid") String repoUuid);

    List<String> getScannedCommitList(@Param("repoUuid") String repoUuid);

    void insertRepoScan(@Param("repoScan") RepoScan repoScan);

    Integer getCurrentRepoScanId(@Param("repoScan") RepoScan repoScan);

    Integer getRepoScanCount(@Param("repoScan") RepoScan repoScan);

    void updateCurrentRepoScan(@Param("repoScan") RepoScan repoScan, @Param("id") Integer id);

    void updatePreRepoScan(@Param("repoScan") RepoScan repoScan, @Param("id") Integer id);

    void recordScannedCommit(@Param("commit")String commit, @Param("repoScan")RepoScan repoScan,
                             @Param("curTime")Date curTime, @Param("status")String status,
                             @Param("result")String result, @Param("commitTime")String commitTime);
}
