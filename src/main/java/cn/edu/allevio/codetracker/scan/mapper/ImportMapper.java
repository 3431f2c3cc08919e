/*
 * MyBatis mapper for import records: plain and raw batch inserts, delete updates, tracker lookups
 * by file path or from raw records, and per-commit checks and removal of repeated commits.
 */
package cn.edu.allevio.codetracker.scan.mapper;

import cn.edu.allevio.codetracker.scan.domain.projectinfo.ImportNode;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.OneScanCommonData;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.TrackerInfo;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface ImportMapper {

    TrackerInfo getTrackerInfo(@Param("filePath") String filePath, @Param("importName") String importName, @Param("repoUuid") String repoId);

    TrackerInfo getTrackerInfoFromRawRecords(@Param("importName") String importName, @Param("repoUuid") String repoId, @Param("parentRootUuid") String parentRootUuid);

    void updateDeleteImportInfoList(@Param("importNodes") List<ImportNode> importNodeList, @Param("oneScanCommonData") OneScanCommonData oneScanCommonData);

    /**
     * Scan-wide data is bound as commonInfo here and in the raw insert, not as oneScanCommonData
     * as in the delete update.
     */
    void insertImportInfoList(@Param("importNodes") List<ImportNode> importNodeList, @Param("commonInfo") OneScanCommonData commonInfo);

    void insertRawImportInfoList(@Param("importNodes") List<ImportNode> importNodeList, @Param("commonInfo") OneScanCommonData commonInfo);

    /**
     * Argument order is commitId, then repoId; they are unannotated, so the bound statement sees
     * them as param1 and param2.
     */
    Integer findMetaImportCommit(String commitId, String repoId);

    void deleteRepeatedCommit(String commitId, String repoId);

    Integer findRawImportCommit(String commitId, String repoId);

    void deleteRepeatedRawCommit(String commitId, String repoId);
}
