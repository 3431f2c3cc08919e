/*
 * Builds and persists the Python part of a scanned repository's code tree. Construction runs
 * parseTree at once. setNodeInfosMap creates one empty list per node kind, and each listed file is
 * parsed into a FileNode tagged with the repository uuid. travelAndInit then walks those trees
 * depth first, filing class, method, statement, field and import nodes into their kind's list and
 * setting every node's root uuid to its own uuid. save hands the finished tree to ProxyDao inside
 * one transaction.
 */
package cn.edu.allevio.codetracker.scan.core.tree;

import cn.edu.allevio.codetracker.scan.core.tree.parser.PythonFileParser;
import cn.edu.allevio.codetracker.scan.dao.ProxyDao;
import cn.edu.allevio.codetracker.scan.domain.NodeType;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.BaseNode;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.FileNode;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.OneScanCommonData;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Prototype scope makes the container return a new tree on every lookup, so the per-scan lists of
 * one instance are never shared with another.
 */
@Component("python")
@Scope("prototype")
@EqualsAndHashCode(callSuper = true)
@ToString
@NoArgsConstructor
public class PythonTree extends BaseLanguageTree {

    private static final Logger log = LogManager.getLogger();

    public PythonTree(List<String> fileList, String repoUuid, String repoPath) {
        super(fileList, repoUuid, repoPath);
        parseTree();
    }

    @Override
    BaseLanguageTree newInstance(List<String> fileList, String repoUuid, String repoPath) {
        return new PythonTree(fileList, repoUuid, repoPath);
    }


    /**
     * The exception is logged and rethrown rather than swallowed, so it still leaves the method,
     * and the transaction, which is marked to roll back on any Exception, is undone.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void save(ProxyDao proxyDao, OneScanCommonData oneScanCommonData, boolean cur) {
        try {
            proxyDao.saveBaseInfo(this, oneScanCommonData, cur);
        } catch (Exception e) {
            log.error("method save(ProxyDao proxyDao, CommonInfo commonInfo, boolean cur)");
            throw e;
        }
    }

    @Override
    public void parseTree() {
        setNodeInfosMap();
        setFileInfos(new ArrayList<>());
        // Files for which the parser yields no FileNode are left out of fileInfos and so out of
        // every later step.
        for (int i = 0; i < fileList.size(); i++) {
            PythonFileParser parser = new PythonFileParser();
            parser.parseFile(fileList.get(i), getRepoPath());
            if (parser.getFileNode() != null) {
                parser.getFileNode().setModuleName(repoUuid);
                getFileInfos().add(parser.getFileNode());
            }
        }
        travelAndInit(getFileInfos(), node->node.setRootUuid(node.getUuid()));
    }

    @Override
    public List<FileNode> getRootNodes() {
        return this.fileInfos;
    }

    @Override
    public void pretreatment(OneScanCommonData oneScanCommonData) {

    }

    @Override
    public void compareWith(BaseLanguageTree compareTree) {
        super.compareWith(compareTree);
        checkAddIsUnchanged(compareTree, nodeInfosMap.get(NodeType.IMPORT));
    }

    @Override
    BaseNode findSameNode(BaseNode baseNode) {
        return super.findSameNode(baseNode);
    }

    /**
     * put replaces any earlier lists, so calling parseTree again starts every kind from empty
     * instead of appending duplicates. travelAndInit needs these five keys to be present before it
     * runs.
     */
    @Override
    public void setNodeInfosMap() {
        nodeInfosMap.put(NodeType.CLASS , new ArrayList<>());
        nodeInfosMap.put(NodeType.METHOD , new ArrayList<>());
        nodeInfosMap.put(NodeType.STATEMENT , new ArrayList<>());
        nodeInfosMap.put(NodeType.FIELD , new ArrayList<>());
        nodeInfosMap.put(NodeType.IMPORT , new ArrayList<>());
    }


    /**
     * Assumes every list it receives holds nodes of a single kind, because only the first
     * element's type picks the target list. Kinds outside the five cases are walked but not
     * collected. The handler runs on a node before any of its children, so parents are always
     * handled first.
     */
    @SuppressWarnings("unchecked")
    public void travelAndInit(List<? extends BaseNode> baseNodes, Handler handler) {
        if(baseNodes == null || baseNodes.isEmpty()) return ;
        switch (baseNodes.get(0).getNodeType()) {
            case CLASS:((List<BaseNode>) nodeInfosMap.get(NodeType.CLASS)).addAll(baseNodes); break;
            case FIELD:((List<BaseNode>) nodeInfosMap.get(NodeType.FIELD)).addAll(baseNodes); break;
            case METHOD:((List<BaseNode>) nodeInfosMap.get(NodeType.METHOD)).addAll(baseNodes); break;
            case STATEMENT:((List<BaseNode>) nodeInfosMap.get(NodeType.STATEMENT)).addAll(baseNodes); break;
            case IMPORT:((List<BaseNode>) nodeInfosMap.get(NodeType.IMPORT)).addAll(baseNodes); break;
            default:break;
        }
        for (BaseNode baseNode : baseNodes) {
            handler.handle(baseNode);
            baseNode.getChildren().keySet().forEach(key-> travelAndInit(baseNode.getChildren().get(key), handler));
        }
    }

}
