package cn.edu.allevio.codetracker.scan.dao;

import cn.edu.allevio.codetracker.scan.domain.projectinfo.BaseNode;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.MethodNode;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.OneScanCommonData;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.TrackerInfo;
import cn.edu.allevio.codetracker.scan.handler.TrackerInfoHandler;
import cn.edu.allevio.codetracker.scan.mapper.MethodMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Methods, keyed by their signature.
 */
@Repository
public class MethodDao {

    private MethodMapper methodMapper;

    @Autowired
    public void setMethodMapper(MethodMapper methodMapper) {
        this.methodMapper = methodMapper;
    }

    /**
     * An added method gets a meta row and a raw ADD row.
     */
    public void setAddInfo(Set<MethodNode> methodNodes, OneScanCommonData oneScanCommonData) {
        if (methodNodes.isEmpty())
            return;
        List<MethodNode> infoList = new ArrayList<>(methodNodes);
        methodMapper.insertMethodInfoList(infoList, oneScanCommonData);
        methodMapper.insertRawMethodInfoList(infoList, oneScanCommonData);
    }

    /**
     * The meta rows take the new content, lines, version and last commit; a raw row records the change.
     */
    public void setChangeInfo(Set<MethodNode> methodNodes, OneScanCommonData oneScanCommonData) {
        if (methodNodes.isEmpty())
            return;
        List<MethodNode> infoList = new ArrayList<>(methodNodes);
        methodMapper.updateChangeInfo(infoList, oneScanCommonData);
        methodMapper.insertRawMethodInfoList(infoList, oneScanCommonData);
    }

    /**
     * Brings the meta rows up to date (a renamed file's path) without recording a change.
     */
    public void updateMetaInfo(Set<MethodNode> methodNodes, OneScanCommonData oneScanCommonData) {
        if (!methodNodes.isEmpty())
            methodMapper.updateChangeInfo(new ArrayList<>(methodNodes), oneScanCommonData);
    }

    public void setDeleteInfo(Set<MethodNode> methodNodes, OneScanCommonData oneScanCommonData) {
        if (methodNodes.isEmpty())
            return;
        List<MethodNode> infoList = new ArrayList<>(methodNodes);
        methodMapper.updateDeleteInfo(infoList, oneScanCommonData);
        methodMapper.insertRawMethodInfoList(infoList, oneScanCommonData);
    }

    /**
     * deleted: the live meta records of the signature at filePath; otherwise the raw records of the
     * methods recorded with that signature under parentRootUuid. Either is picked for the commit.
     */
    public TrackerInfo getTrackerInfo(boolean deleted, String filePath, String name, String repoUuid, String parentRootUuid,
                                      String commit, Map<String, List<String>> allCommitsMap) {
        List<TrackerInfo> infos = new ArrayList<>();
        if (deleted)
            infos.addAll(methodMapper.getTrackerInfoByFilePath(filePath, name, repoUuid));
        else
            methodMapper.getMethodUuidBySignature(name, repoUuid, parentRootUuid).forEach(uuid -> infos.addAll(methodMapper.getTrackerInfoByUuid(uuid)));
        return withMaxVersion(TrackerInfoHandler.getTrackerInfoOfParentCommit(allCommitsMap, commit, infos));
    }

    /**
     * Null for a null list, or when no record of that signature is found for the commit. Of several
     * methods with one signature (two classes' constructors), those recorded nearest to beginLine.
     */
    public TrackerInfo matchTrackerInfo(Map<String, List<String>> allCommitsMap, String signature, int beginLine, String commitId, List<TrackerInfo> infos) {
        if (infos == null)
            return null;
        List<TrackerInfo> same = infos.stream().filter(info -> Objects.equals(signature, info.getContent())).collect(Collectors.toList());
        int nearest = same.stream().mapToInt(info -> Math.abs(info.getBeginLine() - beginLine)).min().orElse(0);
        same.removeIf(info -> Math.abs(info.getBeginLine() - beginLine) > nearest);
        return withMaxVersion(TrackerInfoHandler.getTrackerInfoOfParentCommit(allCommitsMap, commitId, same));
    }

    /**
     * The live meta records at filePath of the methods' signatures; matchTrackerInfo picks them for
     * the commit.
     */
    public List<TrackerInfo> getAllTrackerInfos(String repoUuid, String commit, String filePath, List<BaseNode> methodNodes,
                                                Map<String, List<String>> allCommitsMap) {
        return methodMapper.getAllTrackerInfosByFilePath(repoUuid, filePath, methodNodes);
    }

    /**
     * Rows an earlier attempt at this commit left are removed: meta rows it added, raw rows it recorded.
     */
    public void handleRepeatedMethodInfo(String commit, String repoUuid) {
        methodMapper.deleteRepeatedCommit(repoUuid, commit);
        methodMapper.deleteRepeatedRawCommit(repoUuid, commit);
    }

    private TrackerInfo withMaxVersion(TrackerInfo trackerInfo) {
        if (trackerInfo == null)
            return null;
        Integer maxVersion = methodMapper.getMaxVersionFromRaw(trackerInfo.getRootUuid());
        trackerInfo.setMaxVersion(maxVersion == null ? 1 : maxVersion);
        return trackerInfo;
    }
}
