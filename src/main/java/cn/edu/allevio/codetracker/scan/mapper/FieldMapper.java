/*
 * Declares the MyBatis mapper for a scan's field records. Each write method takes a list of
 * FieldNode together with the OneScanCommonData of the current scan. Each read method returns
 * TrackerInfo rows looked up by repository, and by file path or by name and parent root uuid. The
 * @Param names are the keys the mapped SQL binds, so renaming one breaks its statement.
 */
package cn.edu.allevio.codetracker.scan.mapper;

import cn.edu.allevio.codetracker.scan.domain.projectinfo.FieldNode;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.OneScanCommonData;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.TrackerInfo;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

/**
 * meta_field and raw_field. A field's TrackerInfo carries its simple name as content.
 */
@Repository
public interface FieldMapper {

    /**
     * Inserts each field's meta row, or brings it up to date when its root uuid already has one.
     */
    void saveFieldInfoList(@Param("fieldNodes") List<FieldNode> fieldNodes, @Param("oneScanCommonData") OneScanCommonData oneScanCommonData);

    /**
     * Takes the same argument pair as saveFieldInfoList, but writes the raw rows rather than the
     * meta rows.
     */
    void insertRawFieldInfoList(@Param("fieldNodes") List<FieldNode> fieldNodes, @Param("oneScanCommonData") OneScanCommonData oneScanCommonData);

    void updateDeleteInfo(@Param("fieldNodes") List<FieldNode> fieldNodes, @Param("oneScanCommonData") OneScanCommonData oneScanCommonData);

    List<TrackerInfo> getTrackerInfo(@Param("filePath") String filePath, @Param("simpleName") String simpleName, @Param("repoUuid") String repoUuid);

    /**
     * Unlike getTrackerInfo, this lookup is scoped by the parent's root uuid instead of the file
     * path.
     */
    List<TrackerInfo> getTrackerInfoFromRaw(@Param("simpleName") String simpleName, @Param("repoUuid") String repoUuid, @Param("parentRootUuid") String parentRootUuid);

    List<TrackerInfo> getAllTrackerInfos(@Param("repoUuid") String repoUuid, @Param("filePath") String filePath);

    /**
     * The result is a boxed Integer, so a caller must check it for null before unboxing it into an
     * int.
     */
    Integer getMaxVersionFromRaw(@Param("metaFieldUuid") String metaFieldUuid);

    /**
     * Paired with deleteRepeatedRawCommit, this clears the meta rows one commit left in one
     * repository.
     */
    void deleteRepeatedCommit(@Param("commitId") String commitId, @Param("repoUuid") String repoUuid);

    void deleteRepeatedRawCommit(@Param("commitId") String commitId, @Param("repoUuid") String repoUuid);
}
