/*
 * Persists import-statement tracking data through ImportMapper. Added nodes are inserted into both
 * the import info store and the raw record store. Deleted nodes update their existing import info
 * rows and are also written as raw records. Lookups choose between the two stores, and
 * handleRepeatedImportInfo clears any rows a commit already has in either store.
 */
package cn.edu.allevio.codetracker.scan.dao;

import cn.edu.allevio.codetracker.scan.domain.projectinfo.ImportNode;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.OneScanCommonData;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.TrackerInfo;
import cn.edu.allevio.codetracker.scan.mapper.ImportMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.validation.constraints.NotNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class ImportDao {
    private ImportMapper importMapper;
    @Autowired
    public void setImportMapper(ImportMapper importMapper) {
        this.importMapper = importMapper;
    }
    public TrackerInfo getTrackerInfo(boolean deleted,String filePath ,String importName, String repoUuid, String branch, String parentRootUuid){
        // A deleted import is looked up by file path, import name and repo; a live one is looked
        // up among raw records under parentRootUuid instead.
        return deleted ? importMapper.getTrackerInfo(filePath,importName,repoUuid)
                : importMapper.getTrackerInfoFromRawRecords(importName,repoUuid, parentRootUuid);
    }

    /**
     * add info of import node
     * @param importNodes import nodes
     */
    public void setAddInfo(@NotNull Set<ImportNode> importNodes, OneScanCommonData oneScanCommonData) {
        if (importNodes.isEmpty())
            return;
        // The set is copied once into a list because the mapper takes lists, and both inserts
        // reuse that list.
        List<ImportNode> importInfoList = new ArrayList<>(importNodes);
        insertImportInfoList(importInfoList,oneScanCommonData);
        insertRawImportInfoList(importInfoList,oneScanCommonData);
    }

    /**
     * insert import info list of {import nodes}
     * @param importNodes {import nodes} to insert
     */
    public void insertImportInfoList(List<ImportNode> importNodes, OneScanCommonData oneScanCommonData) {
        if (!importNodes.isEmpty()) {
            importMapper.insertImportInfoList(importNodes, oneScanCommonData);
        }
    }

    /**
     * set delete info of import node
     * @param importNodes import nodes
     */
    public void setDeleteInfo(@NotNull Set<ImportNode> importNodes, OneScanCommonData oneScanCommonData) {
        if (importNodes.isEmpty())
            return;
        List<ImportNode> importInfoList = new ArrayList<>(importNodes);
        // Deleted nodes update rows that already exist rather than inserting new ones.
        importMapper.updateDeleteImportInfoList(importInfoList, oneScanCommonData);
        // As in setAddInfo, every add and every delete also leaves a raw record.
        insertRawImportInfoList(importInfoList,oneScanCommonData);
    }

    /**
     * insert raw import info list of {import nodes}
     * @param importNodes {import nodes} to insert
     */
    public void insertRawImportInfoList(List<ImportNode> importNodes, OneScanCommonData oneScanCommonData) {
        if (!importNodes.isEmpty()) {
            importMapper.insertRawImportInfoList(importNodes, oneScanCommonData);
        }
    }

    public void handleRepeatedImportInfo(String commit, String repoUuid) {
        // Each store is counted and cleared separately, so a commit present in only one store is
        // removed only there.
        if (importMapper.findMetaImportCommit(commit, repoUuid) > 0) {
            importMapper.deleteRepeatedCommit(commit, repoUuid);
        }
        if (importMapper.findRawImportCommit(commit, repoUuid) > 0){
            importMapper.deleteRepeatedRawCommit(commit, repoUuid);
        }
    }
}
