package cn.edu.allevio.codetracker.scan.core;

import cn.edu.allevio.codetracker.scan.core.tree.BaseLanguageTree;
import cn.edu.allevio.codetracker.scan.core.tree.Language;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.OneScanCommonData;
import cn.edu.allevio.codetracker.scan.jgit.CodeTrackerJGitHelper;
import cn.edu.allevio.codetracker.scan.service.impl.ToolScanImpl;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Scans a merge commit against each of its two parents, then reconciles the two sides so that what
 * one branch brought in is not stored as added again.
 */
public class MergeHandler {

    private static final Logger log = LogManager.getLogger();

    private MergeHandler() {
    }

    public static MergeHandler getInstance() {
        return SingletonEnum.SINGLETON_ENUM.getMergeHandler();
    }

    enum SingletonEnum {
        SINGLETON_ENUM;

        private final MergeHandler mergeHandler;

        SingletonEnum() {
            mergeHandler = new MergeHandler();
        }

        public MergeHandler getMergeHandler() {
            return mergeHandler;
        }
    }

    /**
     * Side i (1 or 2) is the i-th parent (the diff map keeps git's parent order): its changed files
     * are built at that parent (pre) and at the merge (cur) and mapped. Answers per language a
     * JSONObject with pre1, cur1, pre2, cur2 (trees, may be null) and commonInfo1, commonInfo2 (cur
     * data of each side); empty when the commit does not have exactly two parents. Leaves the
     * working tree at the merge commit.
     */
    public List<JSONObject> dealWithMerge(CodeTrackerJGitHelper jGitHelper, String commit, String repoUuid, String branch,
                                          String repoPath, Map<String, List<String>> allCommitsMap) {
        Map<String, Map<String, List<String>>> diffMap = jGitHelper.getDiffFileList(commit);
        List<JSONObject> results = new ArrayList<>();
        if (diffMap.size() != 2) {
            log.warn("{} has {} parents, only a merge of two is handled", commit, diffMap.size());
            return results;
        }
        List<String> parents = new ArrayList<>(diffMap.keySet());
        OneScanCommonData[] preData = new OneScanCommonData[2];
        OneScanCommonData[] curData = new OneScanCommonData[2];
        List<Map<Language, BaseLanguageTree>> preTrees = new ArrayList<>(2);
        List<Map<Language, BaseLanguageTree>> curTrees = new ArrayList<>(2);
        Set<Language> languages = new LinkedHashSet<>();
        for (int i = 0; i < 2; i++) {
            String parent = parents.get(i);
            Map<String, List<String>> changeTypeMap = diffMap.get(parent);
            preData[i] = OneScanCommonData.constructCommonInfo(repoPath, repoUuid, branch, parent, null, jGitHelper);
            curData[i] = OneScanCommonData.constructCommonInfo(repoPath, repoUuid, branch, commit, parent, jGitHelper);
            // Trees read the working tree: pre at the parent, then cur at the merge commit.
            jGitHelper.tryCheckout(parent);
            Map<Language, BaseLanguageTree> pre = ToolScanImpl.constructRepoInfoTree(changeTypeMap, repoPath, preData[i], true).getRepoTree();
            jGitHelper.tryCheckout(commit);
            Map<Language, BaseLanguageTree> cur = ToolScanImpl.constructRepoInfoTree(changeTypeMap, repoPath, curData[i], false).getRepoTree();
            Set<Language> sideLanguages = new HashSet<>(pre.keySet());
            sideLanguages.addAll(cur.keySet());
            for (Language language : sideLanguages) {
                TrackerCore.mapping(pre.get(language), cur.get(language), preData[i], curData[i], changeTypeMap,
                        jGitHelper, allCommitsMap, true);
            }
            preTrees.add(pre);
            curTrees.add(cur);
            languages.addAll(sideLanguages);
        }
        for (Language language : languages) {
            BaseLanguageTree pre1 = preTrees.get(0).get(language);
            BaseLanguageTree cur1 = curTrees.get(0).get(language);
            BaseLanguageTree pre2 = preTrees.get(1).get(language);
            BaseLanguageTree cur2 = curTrees.get(1).get(language);
            if (pre1 == null && cur1 == null && pre2 == null && cur2 == null) {
                continue;
            }
            reconcile(cur1, cur2, preData[0], preData[1], allCommitsMap);
            JSONObject result = new JSONObject();
            result.put("pre1", pre1);
            result.put("cur1", cur1);
            result.put("pre2", pre2);
            result.put("cur2", cur2);
            result.put("commonInfo1", curData[0]);
            result.put("commonInfo2", curData[1]);
            results.add(result);
        }
        return results;
    }

    /**
     * An ADD node of cur1 that cur2 also holds came from side 2, so it is not added (one way only:
     * a node new in the merge itself stays ADD in cur2 and is saved once). ADD nodes left on either
     * side that the other parent's records know are re-linked to them, and each element held by
     * both sides gets one version.
     */
    private void reconcile(BaseLanguageTree cur1, BaseLanguageTree cur2, OneScanCommonData preData1,
                           OneScanCommonData preData2, Map<String, List<String>> allCommitsMap) {
        if (cur1 != null && cur2 != null) {
            cur1.compareWith(cur2);
        }
        if (cur1 != null) {
            cur1.dealWithNotRealAdd(cur1, preData2, allCommitsMap);
        }
        if (cur2 != null) {
            cur2.dealWithNotRealAdd(cur2, preData1, allCommitsMap);
        }
        if (cur1 != null && cur2 != null) {
            cur1.dealWithChangeVersion(cur1, cur2, preData1, preData2, allCommitsMap);
        }
    }
}
