/*
 * Builds the tree for C/C++ sources, and the constructor parses at once, so a new CppTree already
 * has its file roots and per-type lists. parseTree resets the lists and runs CppFileParser on each
 * file that FileFilter does not exclude, dropping null results. travelAndInit then walks the
 * result, files each sibling list into nodeInfosMap and sets each node's root uuid to its own
 * uuid. save writes the shared base info, then the namespace add, delete and change records, all
 * in one transaction.
 */
package cn.edu.allevio.codetracker.scan.core.tree;

import cn.edu.allevio.codetracker.scan.core.tree.parser.CppFileParser;
import cn.edu.allevio.codetracker.scan.dao.ProxyDao;
import cn.edu.allevio.codetracker.scan.domain.NodeType;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.BaseNode;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.FileNode;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.OneScanCommonData;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.cppSpecificNode.NamespaceNode;
import cn.edu.allevio.codetracker.scan.util.filter.FileFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Prototype scope gives a new tree on each lookup of the "c++" bean.
 */
@Component("c++")
@Scope("prototype")
public class CppTree extends BaseLanguageTree{

    private static final Logger log = LoggerFactory.getLogger(CppTree.class);

    public CppTree (List<String> fileList, String repoUuid, String repoPath) {
        super(fileList, repoUuid, repoPath);
        // Parsing here depends on the base class initializer having already created nodeInfosMap.
        this.parseTree();
    }

    @Override
    BaseLanguageTree newInstance(List<String> fileList, String repoUuid, String repoPath) {
        return new CppTree(fileList, repoUuid, repoPath);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void save(ProxyDao proxyDao, OneScanCommonData oneScanCommonData, boolean cur) {
        try {
            // Rethrowing keeps the transaction rolling back, since rollbackFor covers Exception.
            proxyDao.saveBaseInfo(this, oneScanCommonData, cur);
            String add = BaseNode.ChangeStatus.ADD.getName();
            String delete = BaseNode.ChangeStatus.DELETE.getName();
            String change = BaseNode.ChangeStatus.CHANGE.getName();
            Map<String, Set<NamespaceNode>> namespaceMap = BaseNode.initNodeMap();
            // Groups namespace nodes into sets keyed by change-status name; the three lookups
            // below use the ADD, DELETE and CHANGE names.
            BaseNode.extractRecordedNodes(namespaceMap, nodeInfosMap.get(NodeType.NAMESPACE), cur);
            proxyDao.getNamespaceDao().setAddInfo(namespaceMap.get(add), oneScanCommonData);
            proxyDao.getNamespaceDao().setDeleteInfo(namespaceMap.get(delete), oneScanCommonData);
            proxyDao.getNamespaceDao().setChangeInfo(namespaceMap.get(change), oneScanCommonData);
        } catch (Exception e) {
            log.error("save data failed");
            throw e;
        }
    }

    @Override
    public void parseTree() {
        // Fresh lists on every call, so parsing again does not add the same nodes a second time.
        setNodeInfosMap();
        setFileInfos(new ArrayList<>());
        // filenameFilter returning true excludes a file; files the parser returns null for are
        // dropped.
        fileInfos = fileList.stream()
                .filter(f -> !FileFilter.filenameFilter(f))
                .map(file -> new CppFileParser(file).parseFile(file, repoPath))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        travelRepoInfo();
    }

    @Override
    public List<FileNode> getRootNodes() {
        return fileInfos;
    }

    @Override
    public void pretreatment(OneScanCommonData oneScanCommonData){
    }

    @Override
    public void setNodeInfosMap() {
        // Capacities are only sizing hints; the lists grow as needed.
        nodeInfosMap.put(NodeType.CLASS, new ArrayList<>(100));
        nodeInfosMap.put(NodeType.METHOD, new ArrayList<>(1000));
        nodeInfosMap.put(NodeType.FIELD, new ArrayList<>(1000));
        nodeInfosMap.put(NodeType.STATEMENT, new ArrayList<>(10000));
        nodeInfosMap.put(NodeType.NAMESPACE, new ArrayList<>(100));

    }

    private void travelRepoInfo() {
        // Each node's root uuid starts as its own uuid; the merge methods may later replace it
        // with tracker info.
        travelAndInit(fileInfos, node -> node.setRootUuid(node.getUuid()));
    }

    @SuppressWarnings("unchecked")
    public void travelAndInit(List<? extends BaseNode> baseNodes, Handler handler) {
        if (baseNodes == null || baseNodes.isEmpty()) {
            return;
        }
        // The whole sibling list is filed by the type of its first element. FILE lists fall to the
        // default branch, so file roots stay only in fileInfos.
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
            case NAMESPACE:
                ((List<BaseNode>) nodeInfosMap.get(NodeType.NAMESPACE)).addAll(baseNodes);
                break;
            default:
                break;
        }
        for (BaseNode baseNode : baseNodes) {
            handler.handle(baseNode);
            baseNode.getChildren().keySet().forEach(key -> travelAndInit(baseNode.getChildren().get(key), handler));
        }
    }

    /**
     * Does not parse; fileInfos stays null until parseTree runs.
     */
    public CppTree() {
        super();
    }
}
