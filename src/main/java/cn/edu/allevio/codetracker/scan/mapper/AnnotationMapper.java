/*
 * MyBatis mapper for annotation records: plain and raw batch inserts, change and delete updates,
 * tracker lookups by body with a parent root uuid or a parent name, and per-commit checks and
 * removal of repeated commits. Each @Param name is how the bound statement refers to that
 * argument.
 */
package cn.edu.allevio.codetracker.scan.mapper;

import cn.edu.allevio.codetracker.scan.domain.projectinfo.AnnotationNode;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.OneScanCommonData;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.TrackerInfo;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface AnnotationMapper {

    Integer findMetaAnnotationCommit(String commitId, String repoId);

    void insertAnnotationInfoList(@Param("annotationNodes") List<AnnotationNode> annotationNodeList, @Param("oneScanCommonData") OneScanCommonData oneScanCommonData);

    void insertRawAnnotationInfoList(@Param("annotationNodes") List<AnnotationNode> annotationNodeList, @Param("oneScanCommonData") OneScanCommonData oneScanCommonData);

    void updateChangeAnnotationInfoList(@Param("annotationNodes") List<AnnotationNode> annotationNodeList, @Param("oneScanCommonData") OneScanCommonData oneScanCommonData);

    void updateDeleteAnnotationInfoList(@Param("annotationNodes") List<AnnotationNode> annotationNodeList, @Param("oneScanCommonData") OneScanCommonData oneScanCommonData);

    TrackerInfo getTrackerInfoByParentRootUuid(@Param("body")String body, @Param("parentRootUuid") String parentRootUuid, @Param("repoUuid") String repoUuid);

    TrackerInfo getTrackerInfoByParentName(@Param("body")String body, @Param("parentName") String parentName, @Param("repoUuid") String repoUuid);

    /**
     * Boxed Integer, since MyBatis yields null when the statement returns no row.
     */
    Integer getMaxVersionFromRaw(@Param("annotationUuid") String annotationUuid);


    void deleteRepeatedCommit(String commitId, String repoId);

    Integer findRawAnnotationCommit(String commitId, String repoId);

    void deleteRepeatedRawCommit(String commitId, String repoId);
}
