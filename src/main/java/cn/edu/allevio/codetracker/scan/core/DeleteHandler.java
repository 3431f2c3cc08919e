package cn.edu.allevio.codetracker.scan.core;

import cn.edu.allevio.codetracker.scan.core.tree.BaseLanguageTree;
import cn.edu.allevio.codetracker.scan.domain.NodeType;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.BaseNode;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.FileNode;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.OneScanCommonData;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Marks a file that the commit deletes, with all its nodes, as deleted.
 */
public class DeleteHandler {

    private static final DeleteHandler INSTANCE = new DeleteHandler();

    private DeleteHandler() {
    }

    public static DeleteHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Each node of the previous file becomes DELETE and takes its record's root uuid and the next
     * version, through handleTrackerInfo with no current file.
     */
    void delete(FileNode preFileNode, OneScanCommonData preOneScanCommonData, Map<String, List<String>> allCommitsMap) {
        BaseLanguageTree.travelAndHandle(Collections.singletonList(preFileNode), node -> {
            node.setMapping(true);
            node.setChangeStatus(BaseNode.ChangeStatus.DELETE);
        });
        Map<NodeType, List<BaseNode>> nodeInfo = new HashMap<>();
        NodeMapping.putNodeInfo(preFileNode, nodeInfo);
        UnitedHandler.getInstance().handleTrackerInfo(preFileNode, null, preOneScanCommonData, allCommitsMap, nodeInfo);
    }
}
