/*
 * Parses a list of JavaScript files into a tree of nodes and registers each node by type for later
 * comparison and saving. Construction runs parseTree at once: each file goes through its own
 * JsFileParser, the resulting file nodes are tagged with the repository uuid as module name, and a
 * recursive walk then fills nodeInfosMap and sets each node's root uuid to its own uuid.
 * compareWith adds an import check after the base comparison, and save hands persistence to
 * ProxyDao inside a transaction.
 */
package cn.edu.allevio.codetracker.scan.core.tree;

import cn.edu.allevio.codetracker.scan.core.tree.parser.JsFileParser;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Language tree for JavaScript.
 **/
@Component("js")
@Scope("prototype")
@EqualsAndHashCode(callSuper = true)
@ToString
@NoArgsConstructor
public class JsTree extends BaseLanguageTree {

    private static final Logger log = LoggerFactory.getLogger(JsTree.class);

    /**
     * The tree is parsed in the constructor, so the superclass must have stored the file list and
     * repo path first; the no-arg constructor leaves the tree unparsed.
     */
    public JsTree(List<String> fileList, String repoUuid, String repoPath) {
        super(fileList, repoUuid, repoPath);
        parseTree();
    }

    @Override
    BaseLanguageTree newInstance(List<String> fileList, String repoUuid, String repoPath) {
        return new JsTree(fileList,repoUuid,repoPath);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void save(ProxyDao proxyDao, OneScanCommonData oneScanCommonData, boolean cur) {
        try {
            proxyDao.saveBaseInfo(this, oneScanCommonData, cur);
        } catch (Exception e) {
            log.error("method save(ProxyDao proxyDao, CommonInfo commonInfo, boolean cur)");
            // Rethrowing lets the transaction roll back, since rollbackFor covers Exception; the
            // log line records only the method, not the exception.
            throw e;
        }
    }

    @Override
    public void parseTree() {
        // Putting fresh lists replaces any earlier buckets, so calling parseTree again does not
        // add duplicates to nodeInfosMap.
        setNodeInfosMap();
        setFileInfos(new ArrayList<>());
        for (int i = 0; i < getFileList().size(); i++) {
            JsFileParser parser = new JsFileParser();
            parser.parseFile(getFileList().get(i), getRepoPath());
            // Files for which the parser yields no file node are left out of the tree.
            if (parser.getFileNode() != null) {
                parser.getFileNode().setModuleName(repoUuid);
                getFileInfos().add(parser.getFileNode());
            }
        }
        travelAndInit(getFileInfos(), node -> node.setRootUuid(node.getUuid()));
    }

    @Override
    public List<FileNode> getRootNodes() {
        return super.fileInfos;
    }

    @Override
    public void pretreatment(OneScanCommonData oneScanCommonData) {

    }

    @Override
    public void compareWith(BaseLanguageTree compareTree) {
        super.compareWith(compareTree);
        // Import nodes get an extra pass after the shared comparison.
        checkAddIsUnchanged(compareTree, nodeInfosMap.get(NodeType.IMPORT));
    }

    @Override
    BaseNode findSameNode(BaseNode baseNode) {
        return super.findSameNode(baseNode);
    }

    @Override
    public void setNodeInfosMap() {
        nodeInfosMap.put(NodeType.CLASS, new ArrayList<>());
        nodeInfosMap.put(NodeType.METHOD, new ArrayList<>());
        nodeInfosMap.put(NodeType.FIELD, new ArrayList<>());
        nodeInfosMap.put(NodeType.STATEMENT, new ArrayList<>());
        nodeInfosMap.put(NodeType.IMPORT, new ArrayList<>());
    }

    @SuppressWarnings("unchecked")
    public void travelAndInit(List<? extends BaseNode> baseNodes, Handler handler) {
        // Null or empty child lists end the recursion.
        if (baseNodes == null || baseNodes.isEmpty()) {
            return;
        }
        // The whole list is filed under its first node's type; types outside the five buckets are
        // not collected but are still visited.
        switch (baseNodes.get(0).getNodeType()) {
            case CLASS:
                ((List<BaseNode>) nodeInfosMap.get(NodeType.CLASS)).addAll(baseNodes);
                break;
            case METHOD:
                ((List<BaseNode>) nodeInfosMap.get(NodeType.METHOD)).addAll(baseNodes);
                break;
            case FIELD:
                ((List<BaseNode>) nodeInfosMap.get(NodeType.FIELD)).addAll(baseNodes);
                break;
            case STATEMENT:
                ((List<BaseNode>) nodeInfosMap.get(NodeType.STATEMENT)).addAll(baseNodes);
                break;
            case IMPORT:
                ((List<BaseNode>) nodeInfosMap.get(NodeType.IMPORT)).addAll(baseNodes);
                break;
            default:
                break;
        }
        // The handler runs on each node before its children, e.g. a file node, then its class
        // list, then each class's method list.
        for (BaseNode baseNode : baseNodes) {
            handler.handle(baseNode);
            baseNode.getChildren().keySet().forEach(key ->
                    travelAndInit(baseNode.getChildren().get(key), handler));
        }
    }
}
