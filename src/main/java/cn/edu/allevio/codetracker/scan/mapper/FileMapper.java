/*
 * Declares the MyBatis mapper for a scan's file records. Writes take a list of FileNode plus the
 * current scan's OneScanCommonData. Reads return TrackerInfo looked up by repository and path. The
 * @Param names must match the keys bound by the mapped SQL.
 */
package cn.edu.allevio.codetracker.scan.mapper;

import cn.edu.allevio.codetracker.scan.domain.projectinfo.BaseNode;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.FileNode;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.OneScanCommonData;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.TrackerInfo;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

/**
 * meta_file and raw_file. A file's TrackerInfo carries its path as content.
 */
@Repository
public interface FileMapper {

    /**
     * Inserts each file's meta row, or brings it up to date when its root uuid already has one.
     */
    void saveFileInfoList(@Param("fileNodes") List<FileNode> fileNodes, @Param("oneScanCommonData") OneScanCommonData oneScanCommonData);

    /**
     * Writes the raw rows for the same nodes and scan data that saveFileInfoList gets.
     */
    void insertRawFileInfoList(@Param("fileNodes") List<FileNode> fileNodes, @Param("oneScanCommonData") OneScanCommonData oneScanCommonData);

    void updateDeleteInfo(@Param("fileNodes") List<FileNode> fileNodes, @Param("oneScanCommonData") OneScanCommonData oneScanCommonData);

    /**
     * Returns one TrackerInfo, unlike the list lookups, so MyBatis throws TooManyResultsException
     * when the query matches more than one row for the path and repo.
     */
    TrackerInfo getTrackerInfo(@Param("filePath") String filePath, @Param("repoUuid") String repoUuid);

    List<TrackerInfo> getTrackerInfoFromRaw(@Param("filePath") String filePath, @Param("repoUuid") String repoUuid);

    /**
     * Filters by a list of BaseNode rather than a single file path.
     */
    List<TrackerInfo> getAllTrackerInfos(@Param("repoUuid") String repoUuid, @Param("fileNodes") List<BaseNode> fileNodes);

    /**
     * The result is a boxed Integer, so check it for null before unboxing.
     */
    Integer getMaxVersionFromRaw(@Param("metaFileUuid") String metaFileUuid);

    void deleteRepeatedCommit(@Param("commitId") String commitId, @Param("repoUuid") String repoUuid);

    /**
     * The raw-table counterpart of deleteRepeatedCommit, keyed by the same commit and repository.
     */
    void deleteRepeatedRawCommit(@Param("commitId") String commitId, @Param("repoUuid") String repoUuid);
}
