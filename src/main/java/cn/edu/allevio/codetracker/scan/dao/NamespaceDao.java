/*
 * Stores the C++ namespace nodes found by a scan and looks up their tracking history, passing all
 * storage work to a NamespaceMapper injected through the setter. setAddInfo, setDeleteInfo and
 * setChangeInfo each turn a set into a list. Each one inserts or updates the main records and then
 * appends the same list to the raw records. The lookup methods find a prior TrackerInfo and fill
 * in its max version from the raw records.
 */
package cn.edu.allevio.codetracker.scan.dao;

import cn.edu.allevio.codetracker.scan.domain.projectinfo.BaseNode;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.OneScanCommonData;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.TrackerInfo;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.cppSpecificNode.NamespaceNode;
import cn.edu.allevio.codetracker.scan.handler.TrackerInfoHandler;
import cn.edu.allevio.codetracker.scan.mapper.NamespaceMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * @description namespace持久层
 **/

@Repository
public class NamespaceDao {

    /**
     * Set only by setNamespaceMapper, so every method throws NullPointerException if it is called
     * before Spring wires the mapper.
     */
    private NamespaceMapper namespaceMapper;

    public void insertNamespaceInfoList(List<NamespaceNode> infos, OneScanCommonData oneScanCommonData) {
        // Returning early means the mapper never receives an empty batch.
        if (infos.isEmpty())
            return;
        namespaceMapper.insertNamespaceInfoList(infos, oneScanCommonData);
    }

    public void insertRawNamespaceInfoList(List<NamespaceNode> infos, OneScanCommonData oneScanCommonData) {
        if (infos.isEmpty())
            return;
        namespaceMapper.insertRawNamespaceInfoList(infos, oneScanCommonData);
    }

    public void setAddInfo(Set<NamespaceNode> addInfo, OneScanCommonData oneScanCommonData) {
        if (addInfo.isEmpty())
            return;
        // The set is copied into a list because the mapper takes lists. One list is reused, so
        // both inserts get the same nodes.
        List<NamespaceNode> infoList = new ArrayList<>(addInfo);
        insertNamespaceInfoList(infoList, oneScanCommonData);
        insertRawNamespaceInfoList(infoList, oneScanCommonData);
    }

    public void setDeleteInfo(Set<NamespaceNode> deleteInfo, OneScanCommonData oneScanCommonData) {
        if (deleteInfo.isEmpty())
            return;
        List<NamespaceNode> infoList = new ArrayList<>(deleteInfo);
        // Existing rows are updated to mark the deletion first, and the same nodes are then
        // recorded as raw records.
        namespaceMapper.updateDeleteNamespaceInfoList(infoList, oneScanCommonData);
        insertRawNamespaceInfoList(infoList, oneScanCommonData);
    }

    public void setChangeInfo(Set<NamespaceNode> updateInfo, OneScanCommonData oneScanCommonData) {
        if (updateInfo.isEmpty())
            return;
        List<NamespaceNode> infoList = new ArrayList<>(updateInfo);
        namespaceMapper.updateChangeNamespaceInfoList(infoList,oneScanCommonData);
        insertRawNamespaceInfoList(infoList, oneScanCommonData);
    }

    public TrackerInfo getTrackerInfo(boolean deleted, String filePath, String content,
                                      String repoUuid, String srcBranch, String parentRootUuid) {
        // Deleted nodes are looked up by file path, content and repo. Other nodes are looked up in
        // the raw records by content under the parent root.
        TrackerInfo trackerInfo = deleted ?
                namespaceMapper.getTrackerInfo(filePath, content, repoUuid) :
                namespaceMapper.getTrackerInfoFromRawRecords(content, parentRootUuid, repoUuid);
        if (trackerInfo == null)
            return null;
        Integer maxVersion = namespaceMapper.getMaxVersionFromRaw(trackerInfo.getRootUuid());
        // When the root has no raw rows, the mapper returns null and maxVersion falls back to 1.
        trackerInfo.setMaxVersion(maxVersion == null ? 1 : maxVersion);
        return trackerInfo;
    }

    public TrackerInfo matchTrackerInfo(Map<String, List<String>> childAndParents, String content, String currentCommit, List<TrackerInfo> trackerInfoList) {
        List<TrackerInfo> infoListWithSameContent = new ArrayList<>();
        for (TrackerInfo trackerInfo : trackerInfoList) {
            // Only trackers whose content equals the given content exactly become candidates. A
            // null content argument throws here.
            if (content.equals(trackerInfo.getContent()))
                infoListWithSameContent.add(trackerInfo);
        }
        // The handler chooses among the candidates using the child-to-parents commit map. When
        // nothing matches, null is returned and the version query is skipped.
        TrackerInfo trackerInfo = TrackerInfoHandler.getTrackerInfoOfParentCommit(childAndParents, currentCommit, infoListWithSameContent);
        if (trackerInfo == null)
            return null;
        Integer maxVersion = namespaceMapper.getMaxVersionFromRaw(trackerInfo.getRootUuid());
        trackerInfo.setMaxVersion(maxVersion == null ? 1 : maxVersion);
        return trackerInfo;
    }

    public List<TrackerInfo> getAllTrackerInfos(String repoUuid, String filePath, List<BaseNode> nodes) {
        return namespaceMapper.getAllTrackerInfos(repoUuid, filePath, nodes);
    }

    @Autowired
    public void setNamespaceMapper(NamespaceMapper namespaceMapper) {
        this.namespaceMapper = namespaceMapper;
    }

    //处理重复namespace：若该commit已有namespace记录，删除这些重复数据
    public void handleRepeatedNamespaceInfo(String commitId, String projectId) {
        // Each table is checked on its own, so rows already stored for this commit and project are
        // deleted from whichever tables hold them.
        if (namespaceMapper.findMetaNamespaceCommit(commitId, projectId) > 0)
            namespaceMapper.deleteRepeatedCommit(commitId, projectId);
        if (namespaceMapper.findRawNamespaceCommit(commitId, projectId) > 0)
            namespaceMapper.deleteRepeatedRawCommit(commitId, projectId);
    }
}
