package cn.edu.allevio.codetracker.scan.dao;

import cn.edu.allevio.codetracker.scan.domain.projectinfo.BaseNode;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.FieldNode;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.OneScanCommonData;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.TrackerInfo;
import cn.edu.allevio.codetracker.scan.handler.TrackerInfoHandler;
import cn.edu.allevio.codetracker.scan.mapper.FieldMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Fields, keyed by their simple name.
 */
@Repository
public class FieldDao {

    private FieldMapper fieldMapper;

    @Autowired
    public void setFieldMapper(FieldMapper fieldMapper) {
        this.fieldMapper = fieldMapper;
    }

    /**
     * An added field gets a meta row and a raw ADD row.
     */
    public void setAddInfo(Set<FieldNode> fieldNodes, OneScanCommonData oneScanCommonData) {
        if (fieldNodes.isEmpty())
            return;
        List<FieldNode> infoList = new ArrayList<>(fieldNodes);
        fieldMapper.saveFieldInfoList(infoList, oneScanCommonData);
        fieldMapper.insertRawFieldInfoList(infoList, oneScanCommonData);
    }

    /**
     * Saved the way an addition is: the meta row under the root uuid takes the new content, lines,
     * version and last commit, and a raw row records the change.
     */
    public void setChangeInfo(Set<FieldNode> fieldNodes, OneScanCommonData oneScanCommonData) {
        setAddInfo(fieldNodes, oneScanCommonData);
    }

    /**
     * Brings the meta rows up to date (a renamed file's path) without recording a change.
     */
    public void updateMetaInfo(Set<FieldNode> fieldNodes, OneScanCommonData oneScanCommonData) {
        if (!fieldNodes.isEmpty())
            fieldMapper.saveFieldInfoList(new ArrayList<>(fieldNodes), oneScanCommonData);
    }

    public void setDeleteInfo(Set<FieldNode> fieldNodes, OneScanCommonData oneScanCommonData) {
        if (fieldNodes.isEmpty())
            return;
        List<FieldNode> infoList = new ArrayList<>(fieldNodes);
        fieldMapper.updateDeleteInfo(infoList, oneScanCommonData);
        fieldMapper.insertRawFieldInfoList(infoList, oneScanCommonData);
    }

    /**
     * deleted: the live meta records of the name at filePath; otherwise the raw records under
     * parentRootUuid. Either is picked for the commit.
     */
    public TrackerInfo getTrackerInfo(boolean deleted, String filePath, String name, String repoUuid, String parentRootUuid,
                                      String commit, Map<String, List<String>> allCommitsMap) {
        List<TrackerInfo> infos = deleted ? fieldMapper.getTrackerInfo(filePath, name, repoUuid) :
                fieldMapper.getTrackerInfoFromRaw(name, repoUuid, parentRootUuid);
        return withMaxVersion(TrackerInfoHandler.getTrackerInfoOfParentCommit(allCommitsMap, commit, infos));
    }

    /**
     * Null for a null list, or when no record of that name and modifier is found for the commit.
     */
    public TrackerInfo matchTrackerInfo(Map<String, List<String>> allCommitsMap, String simpleName, String modifier, String commitId, List<TrackerInfo> infos) {
        if (infos == null)
            return null;
        List<TrackerInfo> same = infos.stream().filter(info -> Objects.equals(simpleName, info.getContent())
                && Objects.equals(modifier, info.getModifier())).collect(Collectors.toList());
        return withMaxVersion(TrackerInfoHandler.getTrackerInfoOfParentCommit(allCommitsMap, commitId, same));
    }

    /**
     * The live meta records of the fields at filePath; matchTrackerInfo picks them for the commit.
     */
    public List<TrackerInfo> getAllTrackerInfos(String repoUuid, String commit, String filePath, List<BaseNode> fieldNodes,
                                                Map<String, List<String>> allCommitsMap) {
        return fieldMapper.getAllTrackerInfos(repoUuid, filePath);
    }

    /**
     * Rows an earlier attempt at this commit left are removed: meta rows it added, raw rows it recorded.
     */
    public void handleRepeatedFieldInfo(String commit, String repoUuid) {
        fieldMapper.deleteRepeatedCommit(commit, repoUuid);
        fieldMapper.deleteRepeatedRawCommit(commit, repoUuid);
    }

    private TrackerInfo withMaxVersion(TrackerInfo trackerInfo) {
        if (trackerInfo == null)
            return null;
        Integer maxVersion = fieldMapper.getMaxVersionFromRaw(trackerInfo.getRootUuid());
        trackerInfo.setMaxVersion(maxVersion == null ? 1 : maxVersion);
        return trackerInfo;
    }
}
