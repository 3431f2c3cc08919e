/*
 * MyBatis mapper for method records. It covers plain and raw batch inserts, change and delete
 * updates, and tracker lookups by meta file uuid, file path, method uuid or full name. It also has
 * uuids by signature, per-commit checks and removal of repeated commits, and the method begin and
 * max raw version for a meta uuid.
 */
package cn.edu.allevio.codetracker.scan.mapper;

import cn.edu.allevio.codetracker.scan.domain.projectinfo.BaseNode;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.MethodNode;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.OneScanCommonData;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.TrackerInfo;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface MethodMapper {

    /**
     * Unlike the other mappers' writes, these four return an int, which MyBatis fills with the
     * update count the statement reports.
     */
    int insertMethodInfoList(@Param("methodNodes") List<MethodNode> methodNodeList, @Param("oneScanCommonData") OneScanCommonData oneScanCommonData);

    int insertRawMethodInfoList(@Param("methodNodes") List<MethodNode> methodNodeList, @Param("oneScanCommonData") OneScanCommonData oneScanCommonData);

    int updateChangeInfo(@Param("methodNodes") List<MethodNode> methodNodeList, @Param("oneScanCommonData") OneScanCommonData oneScanCommonData);

    int updateDeleteInfo(@Param("methodNodes") List<MethodNode> methodNodeList, @Param("oneScanCommonData") OneScanCommonData oneScanCommonData);

    /**
     * Returns a list, so several records can match one file, parent and signature, where the class
     * mapper's getTrackerInfo returns one.
     */
    List<TrackerInfo> getTrackerInfo(@Param("metaFileUuid") String metaFileUuid, @Param("parentName") String parentName, @Param("signature") String signature, @Param("repoUuid") String repoId);

    List<TrackerInfo> getAllTrackerInfos(@Param("repoUuid") String repoId, @Param("metaFileUuid") String metaFileUuid, @Param("methodNodes") List<BaseNode> baseNodes);

    /**
     * The live meta records at a file path: of one signature, and of the signatures of the given nodes.
     */
    List<TrackerInfo> getTrackerInfoByFilePath(@Param("filePath") String filePath, @Param("signature") String signature, @Param("repoUuid") String repoId);

    List<TrackerInfo> getAllTrackerInfosByFilePath(@Param("repoUuid") String repoId, @Param("filePath") String filePath, @Param("methodNodes") List<BaseNode> baseNodes);


    List<TrackerInfo> getTrackerInfoByUuid(@Param("methodUuid") String methodUuid);

    List<TrackerInfo> getTrackerInfoByFullName(@Param("fullName") String fullName, @Param("repoUuid") String repoId, @Param("parentRootUuid") String parentRootUuid);

    /**
     * Returns uuids only, not tracker records.
     */
    List<String> getMethodUuidBySignature(@Param("signature") String signature, @Param("repoUuid") String repoId, @Param("parentRootUuid") String parentRootUuid);


    /**
     * repoId comes first, as in the class mapper.
     */
    Integer findMetaMethodCommit(String repoId, String commitId);

    void deleteRepeatedCommit(String repoId, String commitId);

    Integer findRawMethodCommit(String repoId, String commitId);

    void deleteRepeatedRawCommit(String repoId, String commitId);

    /**
     * Both Integer results are boxed and come back null when the statement yields no row.
     */
    Integer getMethodBeginByMetaUuid(String currentMethodUuid);

    Integer getMaxVersionFromRaw(@Param("metaMethodUuid") String metaMethodUuid);
}
