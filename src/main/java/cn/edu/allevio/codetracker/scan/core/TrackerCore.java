package cn.edu.allevio.codetracker.scan.core;

import cn.edu.allevio.codetracker.scan.core.tree.BaseLanguageTree;
import cn.edu.allevio.codetracker.scan.core.tree.Language;
import cn.edu.allevio.codetracker.scan.dao.ProxyDao;
import cn.edu.allevio.codetracker.scan.domain.NodeType;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.BaseNode;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.FileNode;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.OneScanCommonData;
import cn.edu.allevio.codetracker.scan.jgit.CodeTrackerJGitHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jgit.diff.Edit;

/**
 * Maps the tree of one language at a parent commit onto its tree at the commit.
 */
public class TrackerCore {

    private static final Logger log = LogManager.getLogger();

    private static ProxyDao proxyDao;

    private TrackerCore() {
    }

    public static void setProxyDao(ProxyDao proxyDao) {
        TrackerCore.proxyDao = proxyDao;
    }

    /**
     * Sets the change status of every node of the changed files, and for each node of an earlier
     * element its record's root uuid and version: ADD files are added and DELETE files deleted with
     * all their nodes, a CHANGE file is mapped onto its previous version, a RENAME one by
     * UnitedHandler. A path that is not in the language's tree belongs to another language; a null
     * tree holds no file. A rename across languages is a deletion in one tree and an addition in the
     * other. A merge (merge) is mapped the same way against each parent; MergeHandler reconciles the
     * two sides afterwards.
     */
    public static void mapping(BaseLanguageTree preTree, BaseLanguageTree curTree, OneScanCommonData preOneScanCommonData,
                               OneScanCommonData curOneScanCommonData, Map<String, List<String>> changeTypeMap,
                               CodeTrackerJGitHelper jGitHelper, Map<String, List<String>> allCommitsMap, boolean merge) {
        Map<String, FileNode> preFiles = filesByPath(preTree);
        Map<String, FileNode> curFiles = filesByPath(curTree);
        changeTypeMap.get("ADD").forEach(path -> add(curFiles.get(path), curOneScanCommonData));
        changeTypeMap.get("DELETE").forEach(path -> delete(preFiles.get(path), preOneScanCommonData, allCommitsMap));

        List<String> renamed = new ArrayList<>();
        for (String renamePath : changeTypeMap.get("RENAME")) {
            String[] paths = renamePath.split(":");
            FileNode preFileNode = preFiles.get(paths[0]);
            FileNode curFileNode = curFiles.get(paths[1]);
            if (preFileNode != null && curFileNode != null) {
                renamed.add(renamePath);
            } else {
                add(curFileNode, curOneScanCommonData);
                delete(preFileNode, preOneScanCommonData, allCommitsMap);
            }
        }
        List<String> changed = new ArrayList<>();
        for (String path : changeTypeMap.get("CHANGE")) {
            if (preFiles.containsKey(path) && curFiles.containsKey(path)) {
                changed.add(path);
            } else if (preFiles.containsKey(path) || curFiles.containsKey(path)) {
                log.warn("changed file {} parsed at one commit only, left out", path);
            }
        }
        if (changed.isEmpty() && renamed.isEmpty()) {
            return;
        }

        Map<String, Map<String, Map<Edit.Type, List<Integer>>>> editRange =
                jGitHelper.getEditRange(preOneScanCommonData.getCommit(), curOneScanCommonData.getCommit());
        for (String path : changed) {
            mapChangedFile(preFiles.get(path), curFiles.get(path), preOneScanCommonData, curOneScanCommonData, editRange, allCommitsMap);
        }
        UnitedHandler.getInstance().mappingRenameFiles(renamed, preTree, curTree, preOneScanCommonData,
                curOneScanCommonData, editRange, allCommitsMap);
    }

    /**
     * As UnitedHandler.mappingRenameFiles maps a renamed file, the file itself being CHANGE.
     */
    private static void mapChangedFile(FileNode preFileNode, FileNode curFileNode, OneScanCommonData preOneScanCommonData,
                                       OneScanCommonData curOneScanCommonData,
                                       Map<String, Map<String, Map<Edit.Type, List<Integer>>>> editRange,
                                       Map<String, List<String>> allCommitsMap) {
        Map<NodeType, List<BaseNode>> nodeInfo = new HashMap<>();
        if (Language.CPP.getName().equals(curFileNode.getFileType())) {
            PhysicalHandler.getInstance().cppTreeMapping(preFileNode, curFileNode, preOneScanCommonData,
                    curOneScanCommonData, allCommitsMap, nodeInfo);
            return;
        }
        curFileNode.setChangeStatus(BaseNode.ChangeStatus.CHANGE);
        NodeMapping.setNodeMappedWithoutTrackerInfo(preFileNode, curFileNode, preOneScanCommonData, curOneScanCommonData,
                allCommitsMap, nodeInfo);
        if (Language.JS.getName().equals(curFileNode.getFileType())) {
            LogicalChangedHandler.getInstance().jsTreeMapping(preFileNode, curFileNode, preOneScanCommonData,
                    curOneScanCommonData, editRange, allCommitsMap, nodeInfo);
        }
        PhysicalHandler.getInstance().mapping(preFileNode, curFileNode, preOneScanCommonData, curOneScanCommonData,
                editRange.get("pre").get(preFileNode.getFilePath()), editRange.get("cur").get(curFileNode.getFilePath()),
                allCommitsMap, nodeInfo);
        UnitedHandler.getInstance().handleTrackerInfo(preFileNode, curFileNode, preOneScanCommonData, allCommitsMap, nodeInfo);
    }

    private static void add(FileNode curFileNode, OneScanCommonData curOneScanCommonData) {
        if (curFileNode != null) {
            AddHandler.getInstance().add(curFileNode, curOneScanCommonData);
        }
    }

    private static void delete(FileNode preFileNode, OneScanCommonData preOneScanCommonData, Map<String, List<String>> allCommitsMap) {
        if (preFileNode != null) {
            DeleteHandler.getInstance().delete(preFileNode, preOneScanCommonData, allCommitsMap);
        }
    }

    private static Map<String, FileNode> filesByPath(BaseLanguageTree tree) {
        Map<String, FileNode> files = new HashMap<>();
        if (tree != null && tree.getFileInfos() != null) {
            tree.getFileInfos().forEach(file -> files.put(file.getFilePath(), file));
        }
        return files;
    }
}
