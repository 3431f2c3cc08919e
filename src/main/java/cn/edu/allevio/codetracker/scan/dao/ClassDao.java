package cn.edu.allevio.codetracker.scan.dao;

import cn.edu.allevio.codetracker.scan.domain.projectinfo.BaseNode;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.ClassNode;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.OneScanCommonData;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.TrackerInfo;
import cn.edu.allevio.codetracker.scan.handler.TrackerInfoHandler;
import cn.edu.allevio.codetracker.scan.mapper.ClassMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Classes, keyed by their name.
 */
@Repository
public class ClassDao {

    private ClassMapper classMapper;

    @Autowired
    public void setClassMapper(ClassMapper classMapper) {
        this.classMapper = classMapper;
    }

    /**
     * An added class gets a meta row and a raw ADD row.
     */
    public void setAddInfo(Set<ClassNode> classNodes, OneScanCommonData oneScanCommonData) {
        if (classNodes.isEmpty())
            return;
        List<ClassNode> infoList = new ArrayList<>(classNodes);
        classMapper.insertClassInfoList(infoList, oneScanCommonData);
        classMapper.insertRawClassInfoList(infoList, oneScanCommonData);
    }

    /**
     * The meta rows take the new content, lines, version and last commit; a raw row records the change.
     */
    public void setChangeInfo(Set<ClassNode> classNodes, OneScanCommonData oneScanCommonData) {
        if (classNodes.isEmpty())
            return;
        List<ClassNode> infoList = new ArrayList<>(classNodes);
        classMapper.updateChangeInfo(infoList, oneScanCommonData);
        classMapper.insertRawClassInfoList(infoList, oneScanCommonData);
    }

    /**
     * Brings the meta rows up to date (a renamed file's path) without recording a change.
     */
    public void updateMetaInfo(Set<ClassNode> classNodes, OneScanCommonData oneScanCommonData) {
        if (!classNodes.isEmpty())
            classMapper.updateChangeInfo(new ArrayList<>(classNodes), oneScanCommonData);
    }

    public void setDeleteInfo(Set<ClassNode> classNodes, OneScanCommonData oneScanCommonData) {
        if (classNodes.isEmpty())
            return;
        List<ClassNode> infoList = new ArrayList<>(classNodes);
        classMapper.updateDeleteInfo(infoList, oneScanCommonData);
        classMapper.insertRawClassInfoList(infoList, oneScanCommonData);
    }

    /**
     * deleted: the live meta record at filePath; otherwise the raw records under parentRootUuid,
     * picked for the commit.
     */
    public TrackerInfo getTrackerInfo(boolean deleted, String filePath, String name, String repoUuid, String parentRootUuid,
                                      String commit, Map<String, List<String>> allCommitsMap) {
        TrackerInfo trackerInfo = deleted ? classMapper.getTrackerInfo(filePath, name, repoUuid) :
                TrackerInfoHandler.getTrackerInfoOfParentCommit(allCommitsMap, commit, classMapper.getTrackerInfoFromRaw(name, repoUuid, parentRootUuid));
        return withMaxVersion(trackerInfo);
    }

    /**
     * Null for a null list, or when no record of that name is found for the commit.
     */
    public TrackerInfo matchTrackerInfo(Map<String, List<String>> allCommitsMap, String className, String commitId, List<TrackerInfo> infos) {
        if (infos == null)
            return null;
        List<TrackerInfo> sameName = infos.stream().filter(info -> Objects.equals(className, info.getContent())).collect(Collectors.toList());
        return withMaxVersion(TrackerInfoHandler.getTrackerInfoOfParentCommit(allCommitsMap, commitId, sameName));
    }

    /**
     * The live meta records at filePath of the classes' names.
     */
    public List<TrackerInfo> getAllTrackerInfos(String repoUuid, String filePath, List<BaseNode> classNodes) {
        return classMapper.getAllTrackerInfos(repoUuid, filePath, classNodes);
    }

    /**
     * Rows an earlier attempt at this commit left are removed: meta rows it added, raw rows it recorded.
     */
    public void handleRepeatedClassInfo(String commit, String repoUuid) {
        classMapper.deleteRepeatedCommit(repoUuid, commit);
        classMapper.deleteRepeatedRawCommit(repoUuid, commit);
    }

    private TrackerInfo withMaxVersion(TrackerInfo trackerInfo) {
        if (trackerInfo == null)
            return null;
        Integer maxVersion = classMapper.getMaxVersionFromRaw(trackerInfo.getRootUuid());
        trackerInfo.setMaxVersion(maxVersion == null ? 1 : maxVersion);
        return trackerInfo;
    }
}
