/*
 * MyBatis mapper for namespace records: plain and raw batch inserts, change and delete updates,
 * tracker lookups from raw records or by file path and name, per-commit checks and removal of
 * repeated commits, and the max raw version for a meta namespace uuid.
 */
package cn.edu.allevio.codetracker.scan.mapper;

import cn.edu.allevio.codetracker.scan.domain.projectinfo.BaseNode;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.OneScanCommonData;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.TrackerInfo;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.cppSpecificNode.NamespaceNode;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface NamespaceMapper {

    /**
     * commitId precedes repoId, as in the annotation and import mappers.
     */
    Integer findMetaNamespaceCommit(String commitId, String repoId);

    void insertNamespaceInfoList(@Param("namespaceNodes") List<NamespaceNode> namespaceNodeList, @Param("oneScanCommonData") OneScanCommonData oneScanCommonData);

    void insertRawNamespaceInfoList(@Param("namespaceNodes") List<NamespaceNode> namespaceNodeList, @Param("oneScanCommonData") OneScanCommonData oneScanCommonData);

    void updateChangeNamespaceInfoList(@Param("namespaceNodes") List<NamespaceNode> namespaceNodeList, @Param("oneScanCommonData") OneScanCommonData oneScanCommonData);

    void updateDeleteNamespaceInfoList(@Param("namespaceNodes") List<NamespaceNode> namespaceNodeList, @Param("oneScanCommonData") OneScanCommonData oneScanCommonData);

    /**
     * The argument text binds as name, and parentRootUuid comes before repoId, so the order
     * differs from getTrackerInfo below.
     */
    TrackerInfo getTrackerInfoFromRawRecords(@Param("name") String text, @Param("parentRootUuid") String parentRootUuid, @Param("repoUuid") String repoId);

    TrackerInfo getTrackerInfo(@Param("filePath") String filePath, @Param("name") String name, @Param("repoUuid") String repoId);

    /**
     * Namespace nodes bind under methodNodes, the key the bound statement must use here.
     */
    List<TrackerInfo> getAllTrackerInfos(@Param("repoUuid") String repoId, @Param("filePath") String filePath, @Param("methodNodes") List<BaseNode> baseNodes);

    Integer getMaxVersionFromRaw(@Param("metaNamespaceUuid") String metaNamespaceUuid);


    void deleteRepeatedCommit(String commitId, String repoId);

    Integer findRawNamespaceCommit(String commitId, String repoId);

    void deleteRepeatedRawCommit(String commitId, String repoId);
}
