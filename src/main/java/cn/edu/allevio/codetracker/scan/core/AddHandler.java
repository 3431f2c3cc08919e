package cn.edu.allevio.codetracker.scan.core;

import cn.edu.allevio.codetracker.scan.core.tree.BaseLanguageTree;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.BaseNode;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.FileNode;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.OneScanCommonData;

import java.util.Collections;

/**
 * Marks a file that the commit adds, with all its nodes, as added.
 */
public class AddHandler {

    private static final AddHandler INSTANCE = new AddHandler();

    private AddHandler() {
    }

    public static AddHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Each node of the file becomes ADD, changed last at the current commit; it keeps its own uuid as
     * root uuid and version 1.
     */
    void add(FileNode curFileNode, OneScanCommonData curOneScanCommonData) {
        BaseLanguageTree.travelAndHandle(Collections.singletonList(curFileNode), node -> {
            node.setMapping(true);
            node.setChangeStatus(BaseNode.ChangeStatus.ADD);
            node.setLastChangeCommit(curOneScanCommonData.getCommit());
        });
    }
}
