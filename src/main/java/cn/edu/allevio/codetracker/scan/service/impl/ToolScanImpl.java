/*
 * Performs the per-commit work of a codeTracker scan: it builds language trees of code nodes for a
 * commit, maps them against the parent commit's trees, and saves both through ProxyDao. The first
 * commit of an initial scan parses the whole working tree and marks every node as added. Later
 * commits diff against each parent and check out parent and commit in turn to build trees only
 * from changed files. Merge commits go to MergeHandler. The static DAO, mapper and REST fields
 * carry @InjectResource and are never assigned here. Each scanned commit is recorded, and the
 * statistics service is notified when the scan ends.
 */
package cn.edu.allevio.codetracker.scan.service.impl;

import cn.edu.allevio.codetracker.scan.annotation.InjectResource;
import cn.edu.allevio.codetracker.scan.component.CodeTrackerRestInterfaceManager;
import cn.edu.allevio.codetracker.scan.constants.PublicConstants;
import cn.edu.allevio.codetracker.scan.constants.ScanStatus;
import cn.edu.allevio.codetracker.scan.core.MergeHandler;
import cn.edu.allevio.codetracker.scan.core.TrackerCore;
import cn.edu.allevio.codetracker.scan.core.tree.BaseLanguageTree;
import cn.edu.allevio.codetracker.scan.core.tree.Language;
import cn.edu.allevio.codetracker.scan.core.tree.RepoInfoTree;
import cn.edu.allevio.codetracker.scan.dao.ProxyDao;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.BaseNode;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.ClassNode;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.FieldNode;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.MethodNode;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.OneScanCommonData;
import cn.edu.allevio.codetracker.scan.jgit.CodeTrackerJGitHelper;
import cn.edu.allevio.codetracker.scan.mapper.ScanMapper;
import cn.edu.allevio.codetracker.scan.util.FileHandler;
import cn.edu.allevio.common.domain.po.scan.RepoScan;
import cn.edu.allevio.common.jgit.JGitHelper;
import cn.edu.allevio.common.scan.AbstractToolScan;
import cn.edu.allevio.common.scan.UnifyAuthor;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@InjectResource
public class ToolScanImpl extends AbstractToolScan implements UnifyAuthor, PublicConstants {

    private static final MergeHandler MERGE_HANDLER = MergeHandler.getInstance();
    @InjectResource
    private static ProxyDao proxyDao;
    @InjectResource
    private static ScanMapper scanMapper;
    @InjectResource
    private static CodeTrackerRestInterfaceManager rest;

    /**
     * Set by ScanServiceImpl.getToolScan and read on every scanOneCommit call.
     */
    Map<String, List<String>> ignoreFilesMap;

    public void setIgnoreFiles(Map<String, List<String>> ignoreFilesMap) {
        this.ignoreFilesMap = ignoreFilesMap;
    }

    public boolean scanOneCommit(String commit) {

        String repoUuid = scanData.getRepoUuid();
        String branch = scanData.getBranch();
        String repoPath = scanData.getRepoPath();
        boolean initialScan = scanData.isInitialScan();

        CodeTrackerJGitHelper jGitHelper = new CodeTrackerJGitHelper(repoPath);
        // Child-to-parent commit map, passed on to mapping and merge handling.
        Map<String, List<String>> allCommitsMap = jGitHelper.getSon2ParentCommitMap(commit, branch);

        List<String> toScanCommitList = scanData.getToScanCommitList();
        // Stored data for the commit is handled only when it is the first commit of this scan's
        // list.
        if (toScanCommitList.get(0).equals(commit)) {
            handleRepeatedCommitInfo(commit, repoUuid);
        }

        List<String> ignoreFilePath = ignoreFilesMap.getOrDefault(repoUuid, new ArrayList<>(0));
        // Separators are converted to the platform's form, e.g. on Windows "src/A.java" becomes
        // "src\A.java"; this copy only filters diff lists, while the raw list goes to
        // RepoInfoTree.
        List<String> ignoreFiles = ignoreFilePath.stream()
                .map(file -> IS_WINDOWS ? file.replace("/", "\\") : file.replace("\\", "/"))
                .collect(Collectors.toList());

        if (!initialScan) {
            // Keyed by parent commit, then by change type ("ADD", "DELETE", "CHANGE", "RENAME") to
            // relative paths; one parent key is a normal commit, more is a merge.
            Map<String, Map<String, List<String>>> fileMap = jGitHelper.getDiffFileList(commit);

            if (ignoreFilePath.isEmpty()) {
                return continueScan(fileMap, repoPath, commit, repoUuid, branch, jGitHelper, allCommitsMap);
            }

            // Rebuilds the diff with ignored paths removed from each list, keeping every key, e.g.
            // CHANGE [A.java, B.java] with B.java ignored becomes [A.java].
            Map<String, Map<String, List<String>>> scanFileMap = new HashMap<>(4);
            for (Map.Entry<String, Map<String, List<String>>> mapEntry : fileMap.entrySet()) {
                Map<String, List<String>> filesMap = new HashMap<>(6);
                for (Map.Entry<String, List<String>> entry : mapEntry.getValue().entrySet()) {
                    List<String> scanFiles = entry.getValue().stream().filter(f -> !ignoreFiles.contains(f)).collect(Collectors.toList());
                    filesMap.put(entry.getKey(), scanFiles);
                }
                scanFileMap.put(mapEntry.getKey(), filesMap);
            }
            return continueScan(scanFileMap, repoPath, commit, repoUuid, branch, jGitHelper, allCommitsMap);
        }

        // Initial path: the whole repository at this commit with no parent commit.
        OneScanCommonData oneScanCommonData = OneScanCommonData.constructCommonInfo(repoPath, repoUuid, branch, commit, null, jGitHelper);

        RepoInfoTree repoInfoTree = new RepoInfoTree(repoPath, oneScanCommonData, ignoreFilePath);

        for (Language language : repoInfoTree.getRepoTree().keySet()) {
            BaseLanguageTree tree = repoInfoTree.getRepoTree().get(language);
            if (tree == null) {
                log.warn("{} repo {} tree is null", language.getName(), repoPath);
                continue;
            }
            // 预处理各个节点的原信息
            tree.pretreatment(oneScanCommonData);
            // 初始扫描，所有都是新增的
            BaseLanguageTree.travelAndHandle(tree.getRootNodes(), node -> {
                // With no previous state, every node is marked ADD and attributed to this commit.
                node.setChangeStatus(BaseNode.ChangeStatus.ADD);
                node.setLastChangeCommit(oneScanCommonData.getCommit());
            });

            long time1 = System.currentTimeMillis();
            // A null pre tree means only the current tree is saved.
            extractAndSaveInfo(null, tree, oneScanCommonData);
            long time2 = System.currentTimeMillis();
            int runTime = (int) (time2 - time1);
            log.info("first scan extractAndSaveInfo {} time: {}", language.getName(), runTime);
        }
        // Clearing the flag sends every later commit of this scan down the diff path.
        scanData.setInitialScan(false);

        return true;
    }

    private boolean continueScan(Map<String, Map<String, List<String>>> fileMap, String repoPath, String commit,
                                 String repoUuid, String branch, CodeTrackerJGitHelper jGitHelper,
                                 Map<String, List<String>> allCommitsMap) {
        // More than one parent key marks a merge commit.
        if (fileMap.keySet().size() > 1) {
            //merge commit
            List<JSONObject> resultList = MERGE_HANDLER.dealWithMerge(jGitHelper, commit, repoUuid, branch, repoPath, allCommitsMap);
            // A null or empty merge result still counts as success, with nothing saved.
            if (resultList == null || resultList.isEmpty()) {
                log.warn("{} merge result is empty", commit);
                return true;
            }
            for (JSONObject result : resultList) {

                BaseLanguageTree preTree1 = (BaseLanguageTree) result.get("pre1");
                BaseLanguageTree curTree1 = (BaseLanguageTree) result.get("cur1");
                BaseLanguageTree preTree2 = (BaseLanguageTree) result.get("pre2");
                BaseLanguageTree curTree2 = (BaseLanguageTree) result.get("cur2");

                OneScanCommonData oneScanCommonData1 = (OneScanCommonData) result.get("commonInfo1");
                OneScanCommonData oneScanCommonData2 = (OneScanCommonData) result.get("commonInfo2");

                // In each result, the second parent's pair is saved before the first's.
                extractAndSaveInfo(preTree2, curTree2, oneScanCommonData2);
                extractAndSaveInfo(preTree1, curTree1, oneScanCommonData1);
            }
            return true;
        }

        for (String preCommit : fileMap.keySet()) {
            OneScanCommonData preOneScanCommonData = OneScanCommonData.constructCommonInfo(repoPath, repoUuid, branch,
                    preCommit, null, jGitHelper);

            OneScanCommonData curOneScanCommonData = OneScanCommonData.constructCommonInfo(repoPath, repoUuid, branch,
                    commit, preCommit, jGitHelper);

            // 取出该parent文件的修改信息，并构建对应的树
            Map<String, List<String>> changeTypeMap = fileMap.get(preCommit);

            // Each checkout comes before its tree build, so the pre tree reads the parent's files
            // and the cur tree this commit's files.
            jGitHelper.tryCheckout(preCommit);
            RepoInfoTree preRepoInfoTree = constructRepoInfoTree(changeTypeMap, repoPath, preOneScanCommonData,
                    true);

            //check out to current oneCommit
            jGitHelper.tryCheckout(commit);
            RepoInfoTree curRepoInfoTree = constructRepoInfoTree(changeTypeMap, repoPath, curOneScanCommonData,
                    false);

            //construct tree for each language
            Set<Language> languages = new HashSet<>(curRepoInfoTree.getRepoTree().keySet());
            // Union of both languages, so a language present on only one side is still mapped with
            // a null tree on the other.
            languages.addAll(preRepoInfoTree.getRepoTree().keySet());
            for (Language language : languages) {
                BaseLanguageTree curTree = curRepoInfoTree.getRepoTree().get(language);
                BaseLanguageTree preTree = preRepoInfoTree.getRepoTree().get(language);

                long time1 = System.currentTimeMillis();
                // mapping
                TrackerCore.mapping(preTree, curTree, preOneScanCommonData, curOneScanCommonData, changeTypeMap,
                        jGitHelper, allCommitsMap, false);

                long time2 = System.currentTimeMillis();
                // save pre/cur Info into the database
                extractAndSaveInfo(preTree, curTree, curOneScanCommonData);

                long time3 = System.currentTimeMillis();
                int runTime1 = (int) (time2 - time1);
                int runTime2 = (int) (time3 - time2);

                log.info("mapping {} time: {}", language.getName(), runTime1);
                log.info("extractAndSaveInfo {} time: {}", language.getName(), runTime2);

                // Renames are handled only after the mapping and save for that language.
                if (!changeTypeMap.get("RENAME").isEmpty()) {
                    updateRenameInfo(curTree, curOneScanCommonData, changeTypeMap.get("RENAME"));
                }
            }
        }
        return true;
    }

    /**
     * A failure is only logged, and the scan of the commit goes on.
     */
    private void handleRepeatedCommitInfo(String commit, String repoUuid) {
        try {
            proxyDao.handleRepeatedCommitInfo(commit, repoUuid);
            log.info("handle repeated info of commit {} completed", commit);
        } catch (Exception e) {
            log.info("handle repeated info of commit {} failed", commit);
        }
    }

    // 将当前commit（previous commit）的pre/cur 文件对应该生成的tree
    public static RepoInfoTree constructRepoInfoTree(Map<String, List<String>> changeTypeMap, String repoPath, OneScanCommonData oneScanCommonData,
                                               boolean isPre) {

        // Paths use forward slashes before the relative paths are joined to the repo path.
        repoPath = FileHandler.convertFilePathToUnixFs(repoPath);
        // Pre trees take the old half of each "old:new" rename, changed files and deleted files;
        // cur trees take the new half, changed files and added files. Example: "a/X.java:b/Y.java"
        // gives a/X.java for pre and b/Y.java for cur.
        List<String> fileRelatives = new ArrayList<>();
        // 针对 Rename 类型，pre 取数组的第一个值，cur 取第二个值
        changeTypeMap.get("RENAME").forEach((renamePath) -> fileRelatives.add(renamePath.split(":")[isPre ? 0 : 1]));
        fileRelatives.addAll(changeTypeMap.get("CHANGE"));
        fileRelatives.addAll(changeTypeMap.get(isPre ? "DELETE" : "ADD"));

        return new RepoInfoTree(FileHandler.localizeFilePath(repoPath, fileRelatives), oneScanCommonData, repoPath);
    }

    // 存储 language 类对应的树信息
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void extractAndSaveInfo(BaseLanguageTree preRepoInfo, BaseLanguageTree curRepoInfo, OneScanCommonData oneScanCommonData) {
        // 统一 committer
        oneScanCommonData.setCommitter(unifyAuthorName(oneScanCommonData.getCommitter()));
        // The committer is unified before saving. Cur is saved before pre; a failure is logged and
        // passed on, so the scan of the commit fails.
        try {
            // The boolean tells save whether the tree is the current (true) or previous (false)
            // one; a null tree, such as the missing pre tree of an initial scan, is skipped.
            if (curRepoInfo != null) {
                // 存储当前节点树信息
                curRepoInfo.save(proxyDao, oneScanCommonData, true);
            }
            if (preRepoInfo != null) {
                // 存储之前节点树信息
                preRepoInfo.save(proxyDao, oneScanCommonData, false);
            }
        } catch (Exception e) {
            // Rethrowing lets @Transactional roll back, since rollbackFor covers Exception.
            log.error("save data failed: {}", oneScanCommonData.getCommit());
            throw e;
        }
    }

    public void prepareForScan() {

        log.info("repoPath : {}", scanData.getRepoPath());
    }

    public void prepareForOneScan(String commit) {

    }

    public void cleanUpForOneScan(String commit) {

        // Marks the commit COMPLETE with an empty message, the current time and the commit's
        // author time.
        RepoScan repoScan = scanData.getRepoScan();
        JGitHelper jGitHelper = new JGitHelper(scanData.getRepoPath());
        String commitTime = jGitHelper.getAuthorTime(commit);
        scanMapper.recordScannedCommit(commit, repoScan, new Date(), ScanStatus.COMPLETE, "", commitTime);
    }

    /**
     * Called once after the scan; a refused statistics update is only logged and does not fail the
     * scan.
     */
    public void cleanUpForScan() {

        // 通知更新统计信息。
        if (rest.updateStatisticData(scanData.getRepoUuid())) {
            log.info("accept! update repo uuid: {}", scanData.getRepoUuid());
        } else {
            log.error("not accept! update repo uuid: {}", scanData.getRepoUuid());
        }
    }

    public String getAccountName(String committer) {

        String name = rest.getAccountName(committer);

        // Falls back to the committer itself when the service returns null or "".
        if (name == null || name.isEmpty()) {
            log.info("can't get account_name of {} from account_author", committer);
            return committer;
        }
        else {
            return name;
        }
    }

    /**
     * @description: update file rename info
     * @param: tree -> language tree
     * @param: oneScanCommonData
     * @param: renameList -> list of rename file
     */
    private void updateRenameInfo(BaseLanguageTree tree, OneScanCommonData oneScanCommonData, List<String> renameList) {
        // A language with no current tree, e.g. one whose files were all deleted, has nothing to
        // update.
        if(tree==null) {
            log.error("java tree null");
            return;
        }

        Set<ClassNode> classNodeSet = new HashSet<>();
        Set<MethodNode> methodNodeSet = new HashSet<>();
        Set<FieldNode> fieldNodeSet = new HashSet<>();

        // For each "old:new" entry only the new path is used; UNCHANGED class, method and field
        // nodes of that file are collected, and other node types are skipped.
        for(String renamePath : renameList){

            String[] renamePaths = renamePath.split(":");
            String filePath = renamePaths[1];
            BaseLanguageTree.travelAndHandle(tree.getFileInfos(), node -> {
                if (node.getFilePath() == null || !node.getFilePath().equals(filePath)
                        || node.getChangeStatus() == null || !node.getChangeStatus().equals(BaseNode.ChangeStatus.UNCHANGED))
                    return;
                switch (node.getNodeType()) {
                    case METHOD: {
                        methodNodeSet.add((MethodNode) node);
                        break;
                    }
                    case CLASS: {
                        classNodeSet.add((ClassNode) node);
                        break;
                    }
                    case FIELD: {
                        fieldNodeSet.add((FieldNode) node);
                        break;
                    }
                    default:
                        break;
                }
            });

        }

        // Called even when all three sets are empty.
        proxyDao.saveMetaInfo(classNodeSet,methodNodeSet,fieldNodeSet, oneScanCommonData);
    }
}
