package cn.edu.allevio.codetracker.scan.dao;

import cn.edu.allevio.codetracker.scan.domain.projectinfo.BaseNode;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.FileNode;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.OneScanCommonData;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.TrackerInfo;
import cn.edu.allevio.codetracker.scan.handler.TrackerInfoHandler;
import cn.edu.allevio.codetracker.scan.mapper.FileMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Files, keyed by their path.
 */
@Repository
public class FileDao {

    private FileMapper fileMapper;

    @Autowired
    public void setFileMapper(FileMapper fileMapper) {
        this.fileMapper = fileMapper;
    }

    /**
     * An added file gets a meta row and a raw ADD row.
     */
    public void setAddInfo(Set<FileNode> fileNodes, OneScanCommonData oneScanCommonData) {
        if (fileNodes.isEmpty())
            return;
        List<FileNode> infoList = new ArrayList<>(fileNodes);
        fileMapper.saveFileInfoList(infoList, oneScanCommonData);
        fileMapper.insertRawFileInfoList(infoList, oneScanCommonData);
    }

    /**
     * Saved the way an addition is: the meta row under the root uuid takes the new path, name, lines and
     * version, and a raw row records the change.
     */
    public void setChangeInfo(Set<FileNode> fileNodes, OneScanCommonData oneScanCommonData) {
        setAddInfo(fileNodes, oneScanCommonData);
    }

    public void setDeleteInfo(Set<FileNode> fileNodes, OneScanCommonData oneScanCommonData) {
        if (fileNodes.isEmpty())
            return;
        List<FileNode> infoList = new ArrayList<>(fileNodes);
        fileMapper.updateDeleteInfo(infoList, oneScanCommonData);
        fileMapper.insertRawFileInfoList(infoList, oneScanCommonData);
    }

    /**
     * deleted: the live meta record at filePath; otherwise the raw records of the path name, picked
     * for the commit. A file has no parent, so parentRootUuid is not used.
     */
    public TrackerInfo getTrackerInfo(boolean deleted, String filePath, String name, String repoUuid, String parentRootUuid,
                                      String commit, Map<String, List<String>> allCommitsMap) {
        TrackerInfo trackerInfo = deleted ? fileMapper.getTrackerInfo(filePath, repoUuid) :
                TrackerInfoHandler.getTrackerInfoOfParentCommit(allCommitsMap, commit, fileMapper.getTrackerInfoFromRaw(name, repoUuid));
        return withMaxVersion(trackerInfo);
    }

    /**
     * Null for a null list, or when no record of that path is found for the commit.
     */
    public TrackerInfo matchTrackerInfo(Map<String, List<String>> allCommitsMap, String filePath, String commitId, List<TrackerInfo> infos) {
        if (infos == null)
            return null;
        List<TrackerInfo> samePath = infos.stream().filter(info -> Objects.equals(filePath, info.getContent())).collect(Collectors.toList());
        return withMaxVersion(TrackerInfoHandler.getTrackerInfoOfParentCommit(allCommitsMap, commitId, samePath));
    }

    /**
     * The live meta records of the files' paths.
     */
    public List<TrackerInfo> getAllTrackerInfos(String repoUuid, List<BaseNode> fileNodes) {
        return fileMapper.getAllTrackerInfos(repoUuid, fileNodes);
    }

    /**
     * Rows an earlier attempt at this commit left are removed: meta rows it added, raw rows it recorded.
     */
    public void handleRepeatedFileInfo(String commit, String repoUuid) {
        fileMapper.deleteRepeatedCommit(commit, repoUuid);
        fileMapper.deleteRepeatedRawCommit(commit, repoUuid);
    }

    private TrackerInfo withMaxVersion(TrackerInfo trackerInfo) {
        if (trackerInfo == null)
            return null;
        Integer maxVersion = fileMapper.getMaxVersionFromRaw(trackerInfo.getRootUuid());
        trackerInfo.setMaxVersion(maxVersion == null ? 1 : maxVersion);
        return trackerInfo;
    }
}
