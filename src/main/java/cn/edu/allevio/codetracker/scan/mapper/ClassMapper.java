/*
 * MyBatis mapper for class records. It covers batch inserts of classes, inner classes and raw
 * rows, plus change and delete updates. It also has tracker lookups by file path and class name or
 * from raw rows, per-commit checks and removal of repeated commits, and the max raw version for a
 * meta class uuid.
 */
package cn.edu.allevio.codetracker.scan.mapper;

import cn.edu.allevio.codetracker.scan.domain.projectinfo.BaseNode;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.ClassNode;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.OneScanCommonData;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.TrackerInfo;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface ClassMapper {

    void insertClassInfoList(@Param("classNodes") List<ClassNode> classNodeList, @Param("oneScanCommonData") OneScanCommonData oneScanCommonData);

    void insertInnerClassInfoList(@Param("classNodes") List<ClassNode> classNodeList, @Param("oneScanCommonData") OneScanCommonData oneScanCommonData);

    void insertRawClassInfoList(@Param("classNodes") List<ClassNode> classNodeList, @Param("oneScanCommonData") OneScanCommonData oneScanCommonData);

    void updateChangeInfo(@Param("classNodes") List<ClassNode> classNodeList, @Param("oneScanCommonData") OneScanCommonData oneScanCommonData);

    void updateDeleteInfo(@Param("classNodes") List<ClassNode> classNodeList, @Param("oneScanCommonData") OneScanCommonData oneScanCommonData);


    TrackerInfo getTrackerInfo(@Param("filePath") String filePath, @Param("className") String className, @Param("repoUuid") String repoId);

    /**
     * Binds a BaseNode list under classNodes, the key the bound statement must use, and returns a
     * list where getTrackerInfo returns one record.
     */
    List<TrackerInfo> getAllTrackerInfos(@Param("repoUuid") String repoId, @Param("filePath") String filePath, @Param("classNodes") List<BaseNode> baseNodes);

    List<TrackerInfo> getTrackerInfoFromRaw(@Param("className") String className, @Param("repoUuid") String repoId, @Param("parentRootUuid") String parentRootUuid);


    /**
     * repoId comes first here, unlike the annotation, import and namespace mappers, which take
     * commitId first.
     */
    Integer findMetaClassCommit(String repoId, String commitId);

    void deleteRepeatedCommit(String repoId, String commitId);

    Integer findRawClassCommit(String repoId, String commitId);

    void deleteRepeatedRawCommit(String repoId, String commitId);

    Integer getMaxVersionFromRaw(@Param("metaClassUuid") String metaClassUuid);
}
