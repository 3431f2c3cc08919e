/*
 * Declares the MyBatis mapper for a scan's statement records. Write methods take a list of
 * StatementNode with the OneScanCommonData of the current scan. Read methods find TrackerInfo by
 * repository and by the statement body, scoped either by file path or by parent root uuid. The
 * @Param names are the bind keys of the mapped SQL.
 */
package cn.edu.allevio.codetracker.scan.mapper;

import cn.edu.allevio.codetracker.scan.domain.projectinfo.OneScanCommonData;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.StatementNode;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.TrackerInfo;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

/**
 * meta_statement and raw_statement. A statement's TrackerInfo carries its body as content.
 */
@Repository
public interface StatementMapper {

    /**
     * Inserts each statement's meta row, or brings it up to date when its root uuid already has one.
     */
    void saveStatementInfoList(@Param("statementNodes") List<StatementNode> statementNodes, @Param("oneScanCommonData") OneScanCommonData oneScanCommonData);

    /**
     * Writes the raw rows for the same nodes and scan data that saveStatementInfoList receives.
     */
    void insertRawStatementInfoList(@Param("statementNodes") List<StatementNode> statementNodes, @Param("oneScanCommonData") OneScanCommonData oneScanCommonData);

    void updateDeleteInfo(@Param("statementNodes") List<StatementNode> statementNodes, @Param("oneScanCommonData") OneScanCommonData oneScanCommonData);

    /**
     * Matches on the whole body text, so two statements with the same body in one file both come
     * back.
     */
    List<TrackerInfo> getTrackerInfo(@Param("filePath") String filePath, @Param("body") String body, @Param("repoUuid") String repoUuid);

    /**
     * Scoped by the parent's root uuid instead of the file path.
     */
    List<TrackerInfo> getTrackerInfoFromRaw(@Param("body") String body, @Param("repoUuid") String repoUuid, @Param("parentRootUuid") String parentRootUuid);

    List<TrackerInfo> getAllTrackerInfos(@Param("repoUuid") String repoUuid, @Param("filePath") String filePath);

    /**
     * The result is a boxed Integer, so a caller must handle null before unboxing.
     */
    Integer getMaxVersionFromRaw(@Param("metaStatementUuid") String metaStatementUuid);

    void deleteRepeatedCommit(@Param("commitId") String commitId, @Param("repoUuid") String repoUuid);

    /**
     * The raw-table counterpart of deleteRepeatedCommit for the same commit and repository.
     */
    void deleteRepeatedRawCommit(@Param("commitId") String commitId, @Param("repoUuid") String repoUuid);
}
