/*
 * Records annotation tracing data for one scan through an AnnotationMapper that is set by the
 * setter, so it must be injected before any other call. Added annotations are written to both the
 * meta and raw tables. Deleted and changed annotations update the meta rows and then also get raw
 * rows. Each write method does nothing on empty input. getTrackerInfo finds an existing tracker
 * and attaches its highest raw version, and handleRepeatedAnnotationInfo removes a commit's rows
 * from either table where they exist.
 */
package cn.edu.allevio.codetracker.scan.dao;

import cn.edu.allevio.codetracker.scan.domain.projectinfo.AnnotationNode;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.OneScanCommonData;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.TrackerInfo;
import cn.edu.allevio.codetracker.scan.mapper.AnnotationMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class AnnotationDao {

    /**
     * Assigned only through setAnnotationMapper; until then it is null and every mapper call would
     * throw NullPointerException.
     */
    private AnnotationMapper annotationMapper;

    public void insertAnnotationInfoList(List<AnnotationNode> annotations, OneScanCommonData commonData) {
        if (annotations.isEmpty())
            return;
        annotationMapper.insertAnnotationInfoList(annotations, commonData);
    }

    public void insertRawAnnotationInfoList(List<AnnotationNode> annotations, OneScanCommonData commonData) {
        if (annotations.isEmpty())
            return;
        annotationMapper.insertRawAnnotationInfoList(annotations, commonData);
    }

    public void setAddInfo(Set<AnnotationNode> annotationsBefore, OneScanCommonData commonData) {
        if (annotationsBefore.isEmpty())
            return;
        // The set is copied into a list because the mapper methods take lists; element order
        // follows the set's iteration order.
        List<AnnotationNode> annotations = new ArrayList<>(annotationsBefore);
        insertAnnotationInfoList(annotations, commonData);
        insertRawAnnotationInfoList(annotations, commonData);
    }

    public void setDeleteInfo(Set<AnnotationNode> annotationsBefore, OneScanCommonData commonData){
        if (annotationsBefore.isEmpty())
            return;
        List<AnnotationNode> annotations = new ArrayList<>(annotationsBefore);
        annotationMapper.updateDeleteAnnotationInfoList(annotations,commonData);
        // A raw row is appended after the meta update, so the raw table keeps an entry for
        // deletions as well as additions.
        insertRawAnnotationInfoList(annotations,commonData);
    }

    public void setChangeInfo(Set<AnnotationNode> annotationsBefore, OneScanCommonData commonData) {
        if (annotationsBefore.isEmpty())
            return;
        List<AnnotationNode> annotations = new ArrayList<>(annotationsBefore);
        annotationMapper.updateChangeAnnotationInfoList(annotations,commonData);
        insertRawAnnotationInfoList(annotations,commonData);
    }

    public TrackerInfo getTrackerInfo(boolean deleteComments,String body,String parentName,String parentFunctionBodyUUID,String repoUuid) {
        // The flag picks the lookup key: parentName when deleteComments is true, otherwise
        // parentFunctionBodyUUID.
        TrackerInfo trackerInfo = (deleteComments) ?
                annotationMapper.getTrackerInfoByParentName(body,parentName,repoUuid) :
                annotationMapper.getTrackerInfoByParentRootUuid(body,parentFunctionBodyUUID,repoUuid);
        // No matching tracker means no version query is made.
        if (trackerInfo == null) return null;
        Integer version = annotationMapper.getMaxVersionFromRaw(trackerInfo.getRootUuid());
        // When the raw table has no rows for the root, the version is null and maxVersion defaults
        // to 1.
        trackerInfo.setMaxVersion(version == null ? 1 : version);
        return trackerInfo;
    }

    @Autowired
    public void setAnnotationMapper(AnnotationMapper annotationMapper) {
        this.annotationMapper = annotationMapper;
    }

    /**
     * To handle the repeated annotation tracing data, first judge if the commit has been scanned. if it has, delete
     * the tracing data.
     * There are two tables that store tracing data, meta table and raw table.
     * @param commitId The scanning commit
     * @param repoUuid The scanning repo uuid
     */
    public void handleRepeatedAnnotationInfo(String commitId, String repoUuid){
        // Each table is counted and cleared separately, so a commit present in only one table is
        // still removed there.
        if(annotationMapper.findMetaAnnotationCommit(commitId, repoUuid) > 0){
            annotationMapper.deleteRepeatedCommit(commitId, repoUuid);
        }
        if(annotationMapper.findRawAnnotationCommit(commitId, repoUuid) > 0){
            annotationMapper.deleteRepeatedRawCommit(commitId,repoUuid);
        }
    }
}
