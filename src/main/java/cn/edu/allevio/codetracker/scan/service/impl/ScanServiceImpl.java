/*
 * Runs scans for the single "codeTracker" tool by giving BaseScanProcess its scan records,
 * scanned-commit lists and a ToolScanImpl per scan, and deletes a repository's stored data on
 * request. A static ignore-file map keyed by repo uuid is handed by reference to every
 * ToolScanImpl it creates. Because the map is shared and not copied, later setIgnoreFileList calls
 * are seen by running scans. updateRepoScan writes the current scan record and, once a non-initial
 * scan completes, the previous record too. Deletion runs asynchronously on the "taskExecutor" pool
 * and removes each comma-separated repo uuid through StatisticsDao.
 */
package cn.edu.allevio.codetracker.scan.service.impl;

import cn.edu.allevio.codetracker.scan.annotation.DeleteRepo;
import cn.edu.allevio.codetracker.scan.constants.PublicConstants;
import cn.edu.allevio.codetracker.scan.constants.ScanStatus;
import cn.edu.allevio.codetracker.scan.dao.StatisticsDao;
import cn.edu.allevio.codetracker.scan.mapper.ScanMapper;
import cn.edu.allevio.common.domain.po.scan.RepoScan;
import cn.edu.allevio.common.scan.AbstractToolScan;
import cn.edu.allevio.common.scan.BaseScanProcess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class ScanServiceImpl extends BaseScanProcess implements PublicConstants  {

    ApplicationContext applicationContext;

    ScanMapper scanMapper;

    StatisticsDao statisticsDao;

    /**
     * Static, so every instance and every ToolScanImpl shares one map; a repo with no entry gets
     * an empty ignore list at scan time.
     */
    static Map<String, List<String>> ignoreFilesMap = new ConcurrentHashMap<>(32);

    /**
     * Replaces any list already stored for the repo.
     */
    public void setIgnoreFileList(String repoUuid, List<String> ignoreFileList){
        ignoreFilesMap.put(repoUuid, ignoreFileList);
    }

    public ScanServiceImpl(ApplicationContext applicationContext) {
        super(applicationContext);
    }

    @Autowired
    public void setScanMapper(ScanMapper scanMapper) {
        this.scanMapper = scanMapper;
    }

    @Autowired
    public void setStatisticsDao(StatisticsDao statisticsDao) {
        this.statisticsDao = statisticsDao;
    }

    /**
     * The tool argument is ignored; each call builds a new ToolScanImpl wired to the shared ignore
     * map.
     */
    protected AbstractToolScan getToolScan(String tool) {

        ToolScanImpl toolScan = new ToolScanImpl();
        toolScan.setIgnoreFiles(ignoreFilesMap);

        return toolScan;
    }

    protected List<String> getScannedCommitList(String repoUuid, String tool) {

        return scanMapper.getScannedCommitList(repoUuid);
    }

    /**
     * Takes the last element of the mapper's list, so it is the latest commit only if the mapper
     * returns commits in scan order; no scanned commits gives "".
     */
    protected String getLastedScannedCommit(String repoUuid, String tool) {

        List<String> scannedCommitList = scanMapper.getScannedCommitList(repoUuid);
        if (scannedCommitList.isEmpty()) {
            return "";
        } else {
            return scannedCommitList.get(scannedCommitList.size() - 1);
        }
    }

    /**
     * Every repo gets exactly this one tool.
     */
    protected String[] getToolsByRepo(String repoUuid) {

        return new String[]{"codeTracker"};
    }

    protected void insertRepoScan(RepoScan repoScan) {
        scanMapper.insertRepoScan(repoScan);
    }

    public void updateRepoScan(RepoScan repoScan) {
        // The id is read before the update so both the current and the previous record are
        // addressed by it.
        Integer id = scanMapper.getCurrentRepoScanId(repoScan);
        Integer count = scanMapper.getRepoScanCount(repoScan);
        if (count > 1) { // first commit unfinished and a new scan existed
            // when next scan finished successfully, can use it to update scan status of previous commit info
            repoScan.setInitialScan(false);
        }

        scanMapper.updateCurrentRepoScan(repoScan, id);
        // Example: with count 2 the flag is forced to false, so a COMPLETE status also updates the
        // previous record through the same id.
        if (ScanStatus.COMPLETE.equals(repoScan.getScanStatus()) && !repoScan.isInitialScan()) {
            scanMapper.updatePreRepoScan(repoScan, id);
        }
    }
    /**
     * description: delete data of the repo, toolName is not used
     *
     * @param repoUuid  repoUuid
     * @param  toolName toolName
     */
    @DeleteRepo
    @Async(value = "taskExecutor")
    public void deleteRepo(String repoUuid, String toolName) {
        this.delete(repoUuid);
    }

    @Override
    @DeleteRepo
    @Async(value = "taskExecutor")
    public void deleteRepo(String repoUuid) {
        this.delete(repoUuid);
    }

    public RepoScan getRepoScanStatus(String repoUuid){
        return scanMapper.getRepoScanStatus(repoUuid);
    }

    /**
     * The returned record has its total commit count reset to 0; a repo with no record yields
     * null.
     */
    protected RepoScan getRepoScan(String repoUuid, String tool, String branch) {

        RepoScan repoScan = scanMapper.getRepoScanStatus(repoUuid);
        if(repoScan!=null) {
            repoScan.setTotalCommitCount(0);
        }
        return repoScan;
    }

    /**
     * Example: "a,b" deletes a, then b; null or "" returns without deleting anything.
     */
    public void delete(String repoUuids) {

        List<String> list = new ArrayList<>();
        if (repoUuids != null && repoUuids.length() != 0) {
            list = Arrays.asList(repoUuids.split(","));
        }
        if (list.isEmpty()) {
            return;
        }
        for (String repoUuid : list) {
            statisticsDao.delete(repoUuid);
        }
    }
    @Autowired
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }
}
