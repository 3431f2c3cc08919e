/*
 * MyBatis mapper that inserts, updates and saves a repository's ScanInfo, bound as scanInfo, and
 * reads it back by repoId.
 */
package cn.edu.allevio.codetracker.scan.mapper;

import cn.edu.allevio.common.domain.ScanInfo;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface RepoMapper {

    void insertScanRepo(@Param("scanInfo") ScanInfo scanInfo);

    void updateScanInfo(@Param("scanInfo") ScanInfo scanInfo);

    void saveScanInfo(@Param("scanInfo") ScanInfo scanInfo);

    ScanInfo getScanInfo(@Param("repoId") String repoId);
}
