package cn.edu.allevio.codetracker.scan.dao;

import cn.edu.allevio.codetracker.scan.domain.projectinfo.BaseNode;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.OneScanCommonData;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.StatementNode;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.TrackerInfo;
import cn.edu.allevio.codetracker.scan.handler.TrackerInfoHandler;
import cn.edu.allevio.codetracker.scan.mapper.StatementMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Statements, keyed by their body.
 */
@Repository
public class StatementDao {

    private StatementMapper statementMapper;

    @Autowired
    public void setStatementMapper(StatementMapper statementMapper) {
        this.statementMapper = statementMapper;
    }

    /**
     * An added statement gets a meta row and a raw ADD row.
     */
    public void setAddInfo(Set<StatementNode> statementNodes, OneScanCommonData oneScanCommonData) {
        if (statementNodes.isEmpty())
            return;
        List<StatementNode> infoList = new ArrayList<>(statementNodes);
        statementMapper.saveStatementInfoList(infoList, oneScanCommonData);
        statementMapper.insertRawStatementInfoList(infoList, oneScanCommonData);
    }

    /**
     * Saved the way an addition is: the meta row under the root uuid takes the new body, lines, version
     * and last commit, and a raw row records the change.
     */
    public void setChangeInfo(Set<StatementNode> statementNodes, OneScanCommonData oneScanCommonData) {
        setAddInfo(statementNodes, oneScanCommonData);
    }

    public void setDeleteInfo(Set<StatementNode> statementNodes, OneScanCommonData oneScanCommonData) {
        if (statementNodes.isEmpty())
            return;
        List<StatementNode> infoList = new ArrayList<>(statementNodes);
        statementMapper.updateDeleteInfo(infoList, oneScanCommonData);
        statementMapper.insertRawStatementInfoList(infoList, oneScanCommonData);
    }

    /**
     * deleted: the live meta records of the body at filePath; otherwise the raw records under
     * parentRootUuid. Either is picked for the commit.
     */
    public TrackerInfo getTrackerInfo(boolean deleted, String filePath, String name, String repoUuid, String parentRootUuid,
                                      String commit, Map<String, List<String>> allCommitsMap) {
        List<TrackerInfo> infos = deleted ? statementMapper.getTrackerInfo(filePath, name, repoUuid) :
                statementMapper.getTrackerInfoFromRaw(name, repoUuid, parentRootUuid);
        return withMaxVersion(TrackerInfoHandler.getTrackerInfoOfParentCommit(allCommitsMap, commit, infos));
    }

    /**
     * Null for a null list, or when no record of that body is found for the commit. Of several
     * statements with one body, those recorded nearest to beginLine.
     */
    public TrackerInfo matchTrackerInfo(Map<String, List<String>> allCommitsMap, String body, int beginLine, String commitId, List<TrackerInfo> infos) {
        if (infos == null)
            return null;
        List<TrackerInfo> same = infos.stream().filter(info -> Objects.equals(body, info.getContent())).collect(Collectors.toList());
        int nearest = same.stream().mapToInt(info -> Math.abs(info.getBeginLine() - beginLine)).min().orElse(0);
        same.removeIf(info -> Math.abs(info.getBeginLine() - beginLine) > nearest);
        return withMaxVersion(TrackerInfoHandler.getTrackerInfoOfParentCommit(allCommitsMap, commitId, same));
    }

    /**
     * The live meta records of the statements at filePath.
     */
    public List<TrackerInfo> getAllTrackerInfos(String repoUuid, String filePath, List<BaseNode> statementNodes) {
        return statementMapper.getAllTrackerInfos(repoUuid, filePath);
    }

    /**
     * Rows an earlier attempt at this commit left are removed: meta rows it added, raw rows it recorded.
     */
    public void handleRepeatedStatementInfo(String commit, String repoUuid) {
        statementMapper.deleteRepeatedCommit(commit, repoUuid);
        statementMapper.deleteRepeatedRawCommit(commit, repoUuid);
    }

    private TrackerInfo withMaxVersion(TrackerInfo trackerInfo) {
        if (trackerInfo == null)
            return null;
        Integer maxVersion = statementMapper.getMaxVersionFromRaw(trackerInfo.getRootUuid());
        trackerInfo.setMaxVersion(maxVersion == null ? 1 : maxVersion);
        return trackerInfo;
    }
}
