/*
 * Holds one parsed snapshot of a repository: the file roots go in fileInfos, and subclasses fill
 * nodeInfosMap with one flat list per node type while parsing. compareWith turns ADD nodes back to
 * UNCHANGED when another tree of the same concrete class holds an equal node, found by the
 * depth-first walk in travelAndHandle. After a merge, dealWithNotRealAdd and dealWithChangeVersion
 * set root uuids and versions, looking nodes up with NodeMapping.getTrackerInfo. Both collections
 * must be filled by parsing before any of these methods run.
 */
package cn.edu.allevio.codetracker.scan.core.tree;

import cn.edu.allevio.codetracker.scan.core.NodeMapping;
import cn.edu.allevio.codetracker.scan.dao.ProxyDao;
import cn.edu.allevio.codetracker.scan.domain.NodeType;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.BaseNode;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.FileNode;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.MethodNode;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.OneScanCommonData;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.StatementNode;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.TrackerInfo;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseLanguageTree {

    private static final Logger log = LoggerFactory.getLogger(BaseLanguageTree.class);

    /**
     * parse file list
     */
    protected List<String> fileList;

    /**
     * parse result
     */
    protected List<FileNode> fileInfos;

    /**
     * parse result
     */
    protected Map<NodeType, List<? extends BaseNode>> nodeInfosMap;

    {
        // Instance initializers run before the constructor body, so the map already exists when a
        // subclass constructor calls parseTree and setNodeInfosMap.
        nodeInfosMap = new HashMap<>();
    }

    /**
     * These are the node types, in order, that the merge-handling methods visit after the file
     * list; types not listed here, such as NAMESPACE, are skipped by them.
     */
    protected NodeType[] baseNodeTypes = {NodeType.CLASS,NodeType.FIELD,NodeType.METHOD,NodeType.STATEMENT};

    /**
     * parse repo uuid
     */
    protected String repoUuid;

    /**
     * parse repo path
     */
    protected String repoPath;


    /**
     * Only stores the inputs; parsing is left to the subclass constructor.
     */
    BaseLanguageTree(List<String> fileList, String repoUuid, String repoPath) {
        this.fileList = fileList;
        this.repoUuid = repoUuid;
        this.repoPath = repoPath;
    }

    /**
     * note: return the new instance and also parse it, not return empty tree
     */
    abstract BaseLanguageTree newInstance(List<String> fileList, String repoUuid, String repoPath);


    public void compareWith(BaseLanguageTree compareTree) {
        // Trees are compared only when they are of exactly the same runtime class, so two
        // different language subclasses are rejected here.
        if (compareTree == null || !this.getClass().equals(compareTree.getClass())) {
            log.error("tree is null or not the same type");
            return;
        }
        // Every one of the four types must have a list in nodeInfosMap, because
        // checkAddIsUnchanged streams the list it is given.
        this.checkAddIsUnchanged(compareTree, fileInfos);
        this.checkAddIsUnchanged(compareTree, nodeInfosMap.get(NodeType.CLASS));
        this.checkAddIsUnchanged(compareTree, nodeInfosMap.get(NodeType.FIELD));
        this.checkAddIsUnchanged(compareTree, nodeInfosMap.get(NodeType.METHOD));
        this.checkAddIsUnchanged(compareTree, nodeInfosMap.get(NodeType.STATEMENT));
    }

    protected void checkAddIsUnchanged(BaseLanguageTree compareTree, List<? extends BaseNode> baseNodes) {
        if (compareTree == null) {
            return;
        }
        // Only ADD nodes are checked, and each lookup walks the whole compared tree, so the cost
        // grows with this list's size times the other tree's size.
        baseNodes.stream()
                .filter(baseNode -> BaseNode.ChangeStatus.ADD.equals(baseNode.getChangeStatus()) && null != compareTree.findSameNode(baseNode))
                .forEach(baseNode -> baseNode.setChangeStatus(BaseNode.ChangeStatus.UNCHANGED));
    }

    /**
     * Walks every node under this tree's files; when several nodes match, the last one visited
     * wins because each match overwrites the holder, and null means none was found.
     */
    BaseNode findSameNode(BaseNode baseNode) {
        AtomicReference<BaseNode> res = new AtomicReference<>(null);
        travelAndHandle(this.getFileInfos(), n -> {
            if (n.getNodeType().equals(baseNode.getNodeType()) && n.equals(baseNode)) {
                res.set(n);
            }
        });
        return res.get();
    }

    public abstract List<FileNode> getRootNodes();

    public abstract void pretreatment(OneScanCommonData oneScanCommonData);

    public abstract void save(ProxyDao proxyDao, OneScanCommonData oneScanCommonData, boolean cur);

    public abstract void parseTree();

    public abstract void setNodeInfosMap();


    /**
     * Among StatementNode descendants of baseNode, baseNode itself included, returns the one with
     * the smallest non-negative calMinusWithRange value; negative values are skipped. Ties keep
     * the first node visited: values 3, 1, 1 give the first node with 1. It returns null when no
     * statement qualifies.
     */
    public static BaseNode findMostAppropriateNodeByRange(BaseNode baseNode, int begin, int end) {
        AtomicReference<BaseNode> tempNode = new AtomicReference<>();
        // Starting at MAX_VALUE lets the first non-negative value win; atomic holders are used
        // because the lambda can only capture effectively final variables.
        AtomicInteger tempMinus = new AtomicInteger(Integer.MAX_VALUE);
        travelAndHandle(Collections.singletonList(baseNode), node -> {
            if (!(node instanceof StatementNode)) {
                return;
            }
            int minus = node.calMinusWithRange(begin, end);
            if (minus < 0) {
                return;
            }
            if (minus < tempMinus.get()) {
                tempMinus.set(minus);
                tempNode.set(node);
            }
        });
        return tempNode.get();
    }

    /**
     * Pre-order depth-first walk: the handler sees a node before its children, and a null or empty
     * child list ends that branch; getChildren must not return null.
     */
    public static void travelAndHandle(List<? extends BaseNode> baseNodes, Handler handler) {
        if (baseNodes == null || baseNodes.isEmpty()) {
            return;
        }
        for (BaseNode baseNode : baseNodes) {
            handler.handle(baseNode);
            baseNode.getChildren().keySet().forEach(key -> travelAndHandle(baseNode.getChildren().get(key), handler));
        }
    }

    /**
     * 移除file中由于merge导致的非真正add，并设置真正的version
     *
     * @param tree               file树
     * @param oneScanCommonData  扫描参数
     * @param allCommitsMap      提交记录的map
     */
    public void dealWithNotRealAdd(BaseLanguageTree tree, OneScanCommonData oneScanCommonData, Map<String, List<String>> allCommitsMap) {
        if (tree == null) {
            return;
        }
        // File nodes are handled first, then each base type in the order given by baseNodeTypes.
        this.dealWithNotRealAddNodeSet(tree.getFileInfos(), oneScanCommonData, allCommitsMap);
        for (NodeType nodeType : baseNodeTypes) {
            this.dealWithNotRealAddNodeSet(tree.getNodeInfosMap().get(nodeType), oneScanCommonData, allCommitsMap);
        }
    }

    /**
     * Only ADD nodes are touched. When tracker info from the earlier scan is found, the node takes
     * its root uuid and version and is flagged unchanged at merge. The list must not be null.
     */
    public void dealWithNotRealAddNodeSet(List<? extends BaseNode> baseNodes, OneScanCommonData oneScanCommonData, Map<String, List<String>> allCommitsMap) {
        for (BaseNode baseNode : baseNodes) {
            if (BaseNode.ChangeStatus.ADD.equals(baseNode.getChangeStatus())) {
                TrackerInfo trackerInfo = NodeMapping.getTrackerInfo(baseNode, oneScanCommonData, false, allCommitsMap);
                if (trackerInfo != null) {
                    baseNode.setRootUuid(trackerInfo.getRootUuid());
                    baseNode.setVersion(trackerInfo.getVersion());
                    baseNode.setUnchangedAtMerge();
                    dealWithMethod(baseNode);
                }
            }
        }
    }

    /**
     * Breadth-first walk over all statements nested under a method, at any depth, that sets each
     * statement's direct parent to the method itself rather than to its enclosing statement; nodes
     * that are not methods are ignored.
     */
    private void dealWithMethod(BaseNode baseNode) {
        if (!(baseNode instanceof MethodNode)) {
            return;
        }
        Queue<StatementNode> statementNodes = new ArrayDeque<>();
        if (baseNode.getChildren() == null || baseNode.getChildren().get(NodeType.STATEMENT) == null) {
            return;
        }
        for (BaseNode statementNode: baseNode.getChildren().get(NodeType.STATEMENT)) {
            statementNodes.offer((StatementNode) statementNode);
        }
        while (!statementNodes.isEmpty()) {
            StatementNode node = statementNodes.poll();
            node.setDirectParent(baseNode);
            if (node.getChildren() == null || node.getChildren().get(NodeType.STATEMENT) == null) {
                continue;
            }
            for (BaseNode child: node.getChildren().get(NodeType.STATEMENT)) {
                statementNodes.offer((StatementNode) child);
            }
        }
    }

    /**
     * Pairs the lists of the same type from both trees, files first and then each base type, and
     * reconciles versions for each pair.
     */
    public void dealWithChangeVersion(BaseLanguageTree cur, BaseLanguageTree cur2, OneScanCommonData preOneScanCommonData1, OneScanCommonData preOneScanCommonData2, Map<String, List<String>> allCommitsMap) {
        if (cur == null || cur2 == null) {
            return;
        }
        this.dealWithChangeVersionNodeSet(cur.getFileInfos(),cur2.getFileInfos(),preOneScanCommonData1,preOneScanCommonData2, allCommitsMap);
        for (NodeType nodeType : baseNodeTypes) {
            this.dealWithChangeVersionNodeSet(cur.getNodeInfosMap().get(nodeType),cur2.getNodeInfosMap().get(nodeType),preOneScanCommonData1,preOneScanCommonData2, allCommitsMap);
        }
    }

    /**
     * 在对象关系树merge的时候，处理两侧同一对象的版本号
     *
     * @param baseNodes1         一侧对象关系树 的 一层对象
     * @param baseNodes2         另一侧对象关系树 的 一层对象
     * @param preOneScanCommonData1  扫描参数
     * @param preOneScanCommonData2  扫描参数
     * @param allCommitsMap      提交记录的map
     */
    public void dealWithChangeVersionNodeSet(List<? extends BaseNode> baseNodes1, List<? extends BaseNode> baseNodes2, OneScanCommonData preOneScanCommonData1, OneScanCommonData preOneScanCommonData2, Map<String, List<String>> allCommitsMap) {

        // Runs in both directions so that nodes found only on the second side are also handled;
        // the mergeHandled flag keeps matched pairs from being processed twice, and each side
        // looks up tracker info with the other side's scan data.
        dealWithOneOf2BaseNodes(baseNodes1, baseNodes2, preOneScanCommonData2,allCommitsMap);
        dealWithOneOf2BaseNodes(baseNodes2,baseNodes1, preOneScanCommonData1, allCommitsMap);
    }

    /**
     * Matches nodes by rootUuid and stops at the first match. If both sides are CHANGE or
     * SELF_CHANGE with versions 3 and 5, both become 5; otherwise both become 3. An unmatched node
     * takes the version from the other side's tracker info, when there is one. The rootUuid of
     * baseNode1 must not be null.
     */
    private void dealWithOneOf2BaseNodes(List<? extends BaseNode> baseNodes1,List<? extends BaseNode> baseNodes2, OneScanCommonData preOneScanCommonData2, Map<String, List<String>> allCommitsMap) {
        for (BaseNode baseNode1 : baseNodes1) {
            if (baseNode1.isMergeHandled()) {
                continue;
            }
            for (BaseNode baseNode2 : baseNodes2) {
                if (baseNode1.getRootUuid().equals(baseNode2.getRootUuid())) {
                    int version;
                    //两侧都为change时取版本较大的，否则取较小的
                    if ((BaseNode.ChangeStatus.CHANGE.equals(baseNode1.getChangeStatus())
                            || BaseNode.ChangeStatus.SELF_CHANGE.equals(baseNode1.getChangeStatus()))
                            && (BaseNode.ChangeStatus.CHANGE.equals(baseNode2.getChangeStatus())
                            || BaseNode.ChangeStatus.SELF_CHANGE.equals(baseNode2.getChangeStatus()))) {
                        version = Math.max(baseNode1.getVersion(), baseNode2.getVersion());
                    } else {
                        version = Math.min(baseNode1.getVersion(), baseNode2.getVersion());
                    }
                    baseNode1.setVersion(version);
                    baseNode2.setVersion(version);
                    baseNode1.setMergeHandled(true);
                    baseNode2.setMergeHandled(true);
                    break;
                }
            }
            if (!baseNode1.isMergeHandled()) {
                TrackerInfo trackerInfo = NodeMapping.getTrackerInfo(baseNode1, preOneScanCommonData2, false, allCommitsMap);
                //另一侧没有对应对象时，版本号取trackerInfo中的版本号
                if (trackerInfo != null) {
                    baseNode1.setVersion(trackerInfo.getVersion());
                }
            }
        }
    }

    public List<String> getFileList() {
        return fileList;
    }

    public List<FileNode> getFileInfos() {
        return fileInfos;
    }

    public Map<NodeType, List<? extends BaseNode>> getNodeInfosMap() {
        return nodeInfosMap;
    }

    public NodeType[] getBaseNodeTypes() {
        return baseNodeTypes;
    }

    public String getRepoUuid() {
        return repoUuid;
    }

    public String getRepoPath() {
        return repoPath;
    }

    public void setFileList(final List<String> fileList) {
        this.fileList = fileList;
    }

    public void setFileInfos(final List<FileNode> fileInfos) {
        this.fileInfos = fileInfos;
    }

    public void setNodeInfosMap(final Map<NodeType, List<? extends BaseNode>> nodeInfosMap) {
        this.nodeInfosMap = nodeInfosMap;
    }

    public void setBaseNodeTypes(final NodeType[] baseNodeTypes) {
        this.baseNodeTypes = baseNodeTypes;
    }

    public void setRepoUuid(final String repoUuid) {
        this.repoUuid = repoUuid;
    }

    public void setRepoPath(final String repoPath) {
        this.repoPath = repoPath;
    }

    /**
     * Leaves fileList and fileInfos null; only nodeInfosMap is created, by the instance
     * initializer.
     */
    public BaseLanguageTree () {}

    /**
     * Callback applied to each node by travelAndHandle and travelAndInit.
     */
    public interface Handler{
        void handle(BaseNode baseNode);
    }
}
