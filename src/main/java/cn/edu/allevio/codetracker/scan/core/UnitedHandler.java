/*
 * Tracks code across one commit pair for files that were renamed, then gives every node a lineage.
 * It pairs each renamed file's old and new trees and runs a language-specific mapping. C++ goes to
 * a dedicated mapping. JavaScript gets an extra logical mapping, and Java also maps its main
 * class. Physical mapping follows for both, and the nodes it collects are then given tracker info.
 * That step batch-loads stored tracker records per node type, then walks the old and new trees
 * together to set root UUIDs, versions and last-change commits. The ProxyDao must be registered in
 * the shared static map before any tracker step runs.
 */
package cn.edu.allevio.codetracker.scan.core;

import cn.edu.allevio.codetracker.scan.constants.PublicConstants;
import cn.edu.allevio.codetracker.scan.core.tree.BaseLanguageTree;
import cn.edu.allevio.codetracker.scan.core.tree.Language;
import cn.edu.allevio.codetracker.scan.dao.ProxyDao;
import cn.edu.allevio.codetracker.scan.domain.NodeType;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.AnnotationNode;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.BaseNode;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.ClassNode;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.FieldNode;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.FileNode;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.MethodNode;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.OneScanCommonData;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.TrackerInfo;
import cn.edu.allevio.codetracker.scan.util.filter.FileFilter;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jgit.diff.Edit;

@Data
@SuppressWarnings({"UnusedReturnValue"})
public class UnitedHandler implements PublicConstants {

    private static final Logger log = LogManager.getLogger();

    // Handler singletons shared by every call; mapping work is delegated to them rather than done
    // here.
    static AddHandler addHandler = AddHandler.getInstance();
    static DeleteHandler deleteHandler = DeleteHandler.getInstance();
    static PhysicalHandler physicalHandler = PhysicalHandler.getInstance();
    static LogicalChangedHandler logicalChangedHandler = LogicalChangedHandler.getInstance();

    // Registry of shared objects keyed by class, kept in insertion order. handleTrackerInfo and
    // matchTrackerInfo read the ProxyDao from it, so a missing entry leaves proxyDao null and
    // fails on first use.
    static Map<Class<?>, Object> sharedStaticMap = new LinkedHashMap<>();

    // Accepts the value only if its runtime class name contains the key's name. For example, a
    // value of class ...ProxyDaoImpl passes for key ProxyDao; otherwise a ClassCastException is
    // thrown. A null value fails at getClass. A second put with the same key replaces the first.
    public static void putSharedStaticValInMap(Class<?> key, Object value) {
        if (!value.getClass().getName().contains(key.getName())) {
            throw new ClassCastException();
        }
        sharedStaticMap.put(key, value);
    }

    // Private so the only instance comes from the enum holder below.
    private UnitedHandler() {
    }

    public static UnitedHandler getInstance() {
        return UnitedHandler.SingletonEnum.SINGLETON_ENUM.getUnitedHandler();
    }

    // Enum-based holder: the JVM builds SINGLETON_ENUM once, when the enum is first used, so
    // getInstance always returns the same handler.
    enum SingletonEnum {
        SINGLETON_ENUM;

        private final UnitedHandler unitedHandler;

        SingletonEnum() {
            unitedHandler = new UnitedHandler();
        }

        public UnitedHandler getUnitedHandler() {
            return unitedHandler;
        }
    }


    /**
     * map renamed files, fileList entries are "oldPath:newPath"
     *
     * @param fileList              renamed file list
     * @param preRepoInfo           tree of the previous commit
     * @param curRepoInfo           tree of the current commit
     * @param preOneScanCommonData  common scan data of the previous commit
     * @param curOneScanCommonData  common scan data of the current commit
     * @param editRange             jgit edit ranges of the changed files
     * @param allCommitsMap         all commits of one file
     */
    public void mappingRenameFiles(List<String> fileList, BaseLanguageTree preRepoInfo, BaseLanguageTree curRepoInfo,
                                   OneScanCommonData preOneScanCommonData, OneScanCommonData curOneScanCommonData,
                                   Map<String, Map<String, Map<Edit.Type, List<Integer>>>> editRange,
                                   Map<String, List<String>> allCommitsMap) {
        // Nothing to map without rename entries, so no tracker info is produced either.
        if (fileList == null || fileList.isEmpty()) {
            return;
        }

        // Each entry must contain a colon: index 0 is taken as the old path and index 1 as the new
        // path, and an entry without one makes paths[1] throw. Entries whose old path makes
        // filenameFilter return true are dropped, and insertion order keeps the files in input
        // order.
        Map<String, String> renameMap = new LinkedHashMap<>();
        for (String str : fileList) {
            String[] paths = str.split(":");
            if (!FileFilter.filenameFilter(paths[0])) { // excluding non code files
                renameMap.put(paths[0], paths[1]);
            }
        }

        // Sized at twice the rename count, e.g. 3 renames give capacity 6, so the two lookup maps
        // rarely resize.
        int renameInitialCapacity = renameMap.size() << 1;
        Map<String, FileNode> preRenameMap = new HashMap<>(renameInitialCapacity);
        Map<String, FileNode> curRenameMap = new HashMap<>(renameInitialCapacity);

        // The old tree is indexed by old path (renameMap keys) and the new tree by new path
        // (renameMap values). A null tree or file list leaves its index empty, and every pair then
        // falls to the missing-node warning.
        if (preRepoInfo != null && preRepoInfo.getFileInfos() != null) {
            preRepoInfo.getFileInfos().stream().filter(f -> renameMap.containsKey(f.getFilePath())).forEach(f ->
                    preRenameMap.put(f.getFilePath(), f));
        }

        if (curRepoInfo != null && curRepoInfo.getFileInfos() != null) {
            // containsValue scans every value of renameMap, so this filter costs files × renames.
            curRepoInfo.getFileInfos().stream().filter(f -> renameMap.containsValue(f.getFilePath())).forEach(f ->
                    curRenameMap.put(f.getFilePath(), f));
        }
        for (Map.Entry<String, String> entry : renameMap.entrySet()) {
            // A fresh collection per file pair. The mapping calls fill it with nodes, and
            // handleTrackerInfo reads it to decide which tracker records to load.
            Map<NodeType, List<BaseNode>> nodeInfo = new HashMap<>();//all needing to insert node info
            FileNode preFileNode = preRenameMap.get(entry.getKey());
            FileNode curFileNode = curRenameMap.get(entry.getValue());
            // Both sides must be present; a pair missing from either tree is skipped with a
            // warning and gets no mapping or tracker info.
            if (curFileNode == null || preFileNode == null) {
                log.warn("rename file null");
                continue;
            }
            Map<Edit.Type, List<Integer>> preRange, curRange;
            // C++ pairs are handled entirely by cppTreeMapping. The continue skips the SELF_CHANGE
            // marking, the range lookups and handleTrackerInfo for them.
            if (curFileNode.getFileType().equals(Language.CPP.getName())) {
                log.info("cpp rename file path: {} -> {}", preFileNode.getFilePath(), curFileNode.getFilePath());
                physicalHandler.cppTreeMapping(preFileNode, curFileNode,
                        preOneScanCommonData, curOneScanCommonData, allCommitsMap, nodeInfo);
                continue;
            }
            // SELF_CHANGE on the new file node makes handleVersion later give it maxVersion + 1
            // instead of keeping the old version.
            curFileNode.setChangeStatus(BaseNode.ChangeStatus.SELF_CHANGE);
            NodeMapping.setNodeMappedWithoutTrackerInfo(preFileNode, curFileNode,
                    preOneScanCommonData, curOneScanCommonData, allCommitsMap, nodeInfo);
            // editRange is keyed first by "pre"/"cur" and then by path, with the old path on the
            // pre side and the new path on the cur side. A missing "pre" or "cur" key throws here.
            // A missing path yields a null range, which is passed on as is.
            preRange = editRange.get("pre").get(preFileNode.getFilePath());
            curRange = editRange.get("cur").get(curFileNode.getFilePath());

            // JavaScript gets a logical mapping before the physical one; it receives the whole
            // editRange rather than the per-file ranges.
            if (curFileNode.getFileType().equals(Language.JS.getName())) {
                logicalChangedHandler.jsTreeMapping(preFileNode, curFileNode,
                        preOneScanCommonData, curOneScanCommonData,
                        editRange, allCommitsMap, nodeInfo);
            }

            // A Java rename usually renames its top-level class too, so the class pair is mapped
            // explicitly before the generic physical mapping.
            if (curFileNode.getFileType().equals(Language.JAVA.getName())) {
                dealWithJavaRenameSpecialSituation(preFileNode, curFileNode, preOneScanCommonData, curOneScanCommonData,
                        preRange, curRange, allCommitsMap, nodeInfo);
            }

            // Physical mapping runs for every non-C++ pair, after any language-specific step, and
            // adds to the same nodeInfo.
            physicalHandler.mapping(preFileNode, curFileNode, preOneScanCommonData, curOneScanCommonData,
                    preRange, curRange, allCommitsMap, nodeInfo);

            // Tracker info is resolved only after all mapping for this pair is done, because it
            // reads each node's pre-mapping and change status.
            handleTrackerInfo(preFileNode, curFileNode, preOneScanCommonData, allCommitsMap, nodeInfo);
        }
    }

    // Finds the class matching each file's name, marks the new one CHANGE so it gets a new
    // version, and maps the two physically using the file's edit ranges. If either class is not
    // found, an error is logged and nothing is mapped.
    void dealWithJavaRenameSpecialSituation(FileNode preFileNode, FileNode curFileNode,
                                            OneScanCommonData preOneScanCommonData,
                                            OneScanCommonData curOneScanCommonData,
                                            Map<Edit.Type, List<Integer>> preRange,
                                            Map<Edit.Type, List<Integer>> curRange,
                                            Map<String, List<String>> allCommitsMap,
                                            Map<NodeType, List<BaseNode>> nodeInfo) {
        ClassNode preClassNode = findClassNode(preFileNode);
        ClassNode curClassNode = findClassNode(curFileNode);
        if (preClassNode == null || curClassNode == null) {
            log.error("rename java classNode not found");
            return;
        }
        curClassNode.setChangeStatus(BaseNode.ChangeStatus.CHANGE);
        physicalHandler.mapping(preClassNode, curClassNode, preOneScanCommonData, curOneScanCommonData,
                preRange, curRange, allCommitsMap, nodeInfo);
    }

    // Derives the expected class name from the last path segment of the node's name, e.g.
    // "src/a/Foo.java" gives "Foo". It returns the first CLASS child with that exact name. If none
    // matches, it falls back to the first CLASS child, and it returns null when there is no CLASS
    // list or the list is empty.
    private static ClassNode findClassNode(FileNode fileNode) {
        if (fileNode == null) {
            return null;
        }
        String[] p = fileNode.getName().split("/");
        String name = p[p.length - 1].replace(".java", "");
        List<BaseNode> nodeList = fileNode.getChildren().get(NodeType.CLASS);
        if (nodeList == null || nodeList.isEmpty()) {
            return null;
        }
        for (BaseNode baseNode : nodeList) {
            ClassNode classNode = (ClassNode) baseNode;
            if (classNode.getName().equals(name)) {
                return classNode;
            }
        }
        log.warn("can not find rename class");
        if (fileNode.getChildren().size() == 0) {
            return null;
        }
        return (ClassNode) nodeList.get(0);
    }

    /**
     * process trackerInfo starting from each level file
     *
     * @param preFileNode          first level source file node before the change
     * @param curFileNode          first level source file node after the change
     * @param preOneScanCommonData preOneScanCommonData
     * @param allCommitsMap        all commits of one file
     * @param nodeInfo             insert info for persistence
     * @see #setTrackerInfo(BaseNode, BaseNode, OneScanCommonData, Map, BaseNode.ChangeStatus, Map)
     */
    void handleTrackerInfo(BaseNode preFileNode, BaseNode curFileNode, OneScanCommonData preOneScanCommonData,
                           Map<String, List<String>> allCommitsMap, Map<NodeType, List<BaseNode>> nodeInfo) {
        // One batch query per node type replaces one query per node; handleVersion then matches
        // against these lists in memory.
        ProxyDao proxyDao = (ProxyDao) sharedStaticMap.get(ProxyDao.class);
        Map<NodeType, List<TrackerInfo>> trackerInfos = new HashMap<>();
        for (NodeType nodeType : nodeInfo.keySet()) {
            // Empty lists are skipped, which keeps the get(0) calls below from failing. A type
            // name not among the six cases falls to default and leaves no list in trackerInfos.
            if (nodeInfo.get(nodeType).isEmpty()) {
                continue;
            }
            long time1 = System.currentTimeMillis();
            switch (nodeType.getName()) {
                case "file":
                    List<BaseNode> fileNodes = nodeInfo.get(NodeType.FILE);
                    List<TrackerInfo> fileTrackerInfos = proxyDao.getFileDao()
                            .getAllTrackerInfos(preOneScanCommonData.getRepoUuid(), fileNodes);
                    trackerInfos.put(NodeType.FILE, fileTrackerInfos);
                    break;
                case "class":
                    List<BaseNode> classNodes = nodeInfo.get(NodeType.CLASS);
                    // The class, method, field, statement and namespace queries take the file path
                    // from the first node in their list only.
                    List<TrackerInfo> classTrackerInfos = proxyDao.getClassDao()
                            .getAllTrackerInfos(preOneScanCommonData.getRepoUuid(), classNodes.get(0).getFilePath(),
                                    classNodes);
                    trackerInfos.put(NodeType.CLASS, classTrackerInfos);
                    break;
                case "method":
                    List<BaseNode> methodNodes = nodeInfo.get(NodeType.METHOD);
                    List<TrackerInfo> methodTrackerInfos = proxyDao.getMethodDao()
                            .getAllTrackerInfos(preOneScanCommonData.getRepoUuid(), preOneScanCommonData.getCommit(),
                                    methodNodes.get(0).getFilePath(), methodNodes, allCommitsMap);
                    trackerInfos.put(NodeType.METHOD, methodTrackerInfos);
                    break;
                case "field":
                    List<BaseNode> fieldNodes = nodeInfo.get(NodeType.FIELD);
                    List<TrackerInfo> fieldTrackerInfos = proxyDao.getFieldDao()
                            .getAllTrackerInfos(preOneScanCommonData.getRepoUuid(), preOneScanCommonData.getCommit(),
                                    fieldNodes.get(0).getFilePath(), fieldNodes, allCommitsMap);
                    trackerInfos.put(NodeType.FIELD, fieldTrackerInfos);
                    break;
                case "statement":
                    List<BaseNode> statementNodes = nodeInfo.get(NodeType.STATEMENT);
                    List<TrackerInfo> statementTrackerInfos = proxyDao.getStatementDao()
                            .getAllTrackerInfos(preOneScanCommonData.getRepoUuid(),
                                    statementNodes.get(0).getFilePath(), statementNodes);
                    trackerInfos.put(NodeType.STATEMENT, statementTrackerInfos);
                    break;
                case "namespace":
                    List<BaseNode> namespaceNodes = nodeInfo.get(NodeType.NAMESPACE);
                    List<TrackerInfo> namespaceTrackerInfos = proxyDao.getNamespaceDao()
                            .getAllTrackerInfos(preOneScanCommonData.getRepoUuid(),
                                    namespaceNodes.get(0).getFilePath(), namespaceNodes);
                    trackerInfos.put(NodeType.NAMESPACE, namespaceTrackerInfos);
                    break;
                default:
                    break;
            }
            long time2 = System.currentTimeMillis();
            int runTime = (int) (time2 - time1);
            log.info("handleTrackerInfo of {} of one file time: {}", nodeType.getName(), runTime);
        }
        // A null new file means the whole file is treated as deleted; otherwise the new node's own
        // status drives the tree walk.
        BaseNode.ChangeStatus changeStatus = curFileNode == null ? BaseNode.ChangeStatus.DELETE
                : curFileNode.getChangeStatus();
        long time3 = System.currentTimeMillis();
        setTrackerInfo(preFileNode, curFileNode, preOneScanCommonData, allCommitsMap, changeStatus, trackerInfos);
        long time4 = System.currentTimeMillis();
        int runTime = (int) (time4 - time3);
        log.info("setTrackerInfo time: {}", runTime);
    }

    /**
     * set trackerInfo,helper of {@link #handleTrackerInfo(BaseNode, BaseNode, OneScanCommonData, Map, Map)}
     *
     * @param pNode                preNode
     * @param cNode                curNode
     * @param preOneScanCommonData preOneScanCommonData
     * @param allCommitsMap        all commits of one file
     * @param changeStatus         changeStatus of curNode
     * @param trackerInfos         all trackerInfos of one file
     */
    private void setTrackerInfo(BaseNode pNode, BaseNode cNode, OneScanCommonData preOneScanCommonData,
                                Map<String, List<String>> allCommitsMap, BaseNode.ChangeStatus changeStatus,
                                Map<NodeType, List<TrackerInfo>> trackerInfos) {
        // ADD nodes will not have rootUUID, but the nodes below them may be mapped (code wrapped in a
        // new block)
        if (BaseNode.ChangeStatus.ADD.equals(changeStatus) || pNode == null) {
            // An added node, or one without a pre-mapping, has no lineage of its own. Its children
            // may still map to old nodes (e.g. code wrapped in a new block), so each child
            // recurses with its own pre-mapping and status.
            if (cNode != null) {
                cNode.getChildren().values().forEach(child -> child.forEach(curChildNode -> setTrackerInfo(
                        curChildNode.getPreMappingBaseNode(), curChildNode, preOneScanCommonData, allCommitsMap,
                        curChildNode.getChangeStatus(), trackerInfos)));
            }
            return;
        }
        // A deleted node records its lineage on the old node. The DELETE status passed down makes
        // every old descendant be recorded as deleted too, whatever its own status says.
        if (BaseNode.ChangeStatus.DELETE.equals(changeStatus)) {// deleted nodes, for recording historical change data
            handleVersion(pNode, null, preOneScanCommonData, allCommitsMap, changeStatus, trackerInfos);
            if (!pNode.getChildren().isEmpty()) {
                pNode.getChildren().values().forEach(child -> {
                    for (BaseNode preChildNode : child) {
                        setTrackerInfo(preChildNode, null, preOneScanCommonData,
                                allCommitsMap, changeStatus, trackerInfos);
                    }
                });
            }
        } else { // changed and unchanged nodes
            // The new side is walked first, so mapped children get their version through their
            // pre-mapping.
            if (cNode != null) {// curNode may be null
                handleVersion(pNode, cNode, preOneScanCommonData, allCommitsMap, changeStatus, trackerInfos);
                if (!cNode.getChildren().isEmpty()) {
                    cNode.getChildren().values().forEach(child -> {
                        for (BaseNode curChildNode : child) {
                            setTrackerInfo(curChildNode.getPreMappingBaseNode(), curChildNode, preOneScanCommonData,
                                    allCommitsMap, curChildNode.getChangeStatus(), trackerInfos);
                        }
                    });
                }
            }
            // The old children are then walked with no new node. Inside that call, only a child
            // whose own status is DELETE reaches handleVersion. Any other status either returns
            // (ADD) or just recurses further, so nodes already handled through the new side are
            // not versioned twice.
            if (!pNode.getChildren().isEmpty()) {
                pNode.getChildren().values().forEach(child -> {
                    for (BaseNode preChildNode : child) {
                        setTrackerInfo(preChildNode, null, preOneScanCommonData, allCommitsMap,
                                preChildNode.getChangeStatus(), trackerInfos);
                    }
                });
            }
        }
    }

    /**
     * handle trackerInfo version ,it may get raw trackerInfo
     *
     * @param pNode                preNode
     * @param cNode                curNode
     * @param preOneScanCommonData preOneScanCommonData
     * @param allCommitsMap        all commits of one file
     * @param changeStatus         changeStatus of curNode
     * @param trackerInfos         all trackerInfos of one file
     * @see #setTrackerInfo(BaseNode, BaseNode, OneScanCommonData, Map, BaseNode.ChangeStatus, Map)
     */
    private void handleVersion(BaseNode pNode, BaseNode cNode, OneScanCommonData preOneScanCommonData,
                               Map<String, List<String>> allCommitsMap, BaseNode.ChangeStatus changeStatus,
                               Map<NodeType, List<TrackerInfo>> trackerInfos) {
        // The batch-loaded list for the node's type is tried first. If no match is found,
        // NodeMapping.getTrackerInfo is used as a per-node fallback. A type with no batch list
        // passes null to the DAO match.
        TrackerInfo trackerInfo = matchTrackerInfo(pNode, trackerInfos.get(pNode.getNodeType()), allCommitsMap,
                preOneScanCommonData.getCommit());
        if (trackerInfo == null) {
            trackerInfo = NodeMapping.getTrackerInfo(pNode, preOneScanCommonData, true, allCommitsMap);
        }
        if (trackerInfo != null) {
            // Deletion, or an old node with no partner: the old node takes the root UUID and
            // maxVersion + 1, e.g. stored max 3 gives version 4.
            if (BaseNode.ChangeStatus.DELETE.equals(changeStatus) || cNode == null) {
                pNode.setRootUuid(trackerInfo.getRootUuid());
                pNode.setVersion(trackerInfo.getMaxVersion() + 1);
                pNode.setLastChangeCommit(trackerInfo.getCommitId());
                return;
            }
            // Changed node: the new node inherits the root UUID and moves to maxVersion + 1, e.g.
            // 3 → 4. The old node also gets the root UUID.
            if (BaseNode.ChangeStatus.CHANGE.equals(changeStatus) || BaseNode.ChangeStatus.SELF_CHANGE.equals(changeStatus)) {
                pNode.setRootUuid(trackerInfo.getRootUuid());
                cNode.setVersion(trackerInfo.getMaxVersion() + 1);
                cNode.setRootUuid(trackerInfo.getRootUuid());
                cNode.setLastChangeCommit(trackerInfo.getCommitId());
                return;
            }
            // A status ranked above CHANGE keeps the stored maxVersion, e.g. 3 stays 3, while
            // still inheriting root UUID and last-change commit. A status at or below CHANGE's
            // priority that is not CHANGE, SELF_CHANGE or DELETE sets nothing.
            if (changeStatus.getPriority() > BaseNode.ChangeStatus.CHANGE.getPriority()) {
                pNode.setRootUuid(trackerInfo.getRootUuid());
                cNode.setVersion(trackerInfo.getMaxVersion());
                cNode.setRootUuid(trackerInfo.getRootUuid());
                cNode.setLastChangeCommit(trackerInfo.getCommitId());
            }
        } else {
            // Annotation and import nodes with no tracker record are skipped quietly; every other
            // type logs the miss.
            if ("annotation".equals(pNode.getNodeType().getName()) || "import".equals(pNode.getNodeType().getName())) {
                return;
            }
            log.info("trackerInfo is null: {}", pNode.getNodeType());
        }
    }

    /**
     * find trackerInfo need to update
     *
     * @param pNode         preNode
     * @param trackerInfos  all trackerInfos of one file
     * @param allCommitsMap all commits of one file
     * @param commitId      current commitId
     * @return target trackerInfo
     */
    private TrackerInfo matchTrackerInfo(BaseNode pNode, List<TrackerInfo> trackerInfos, Map<String,
            List<String>> allCommitsMap, String commitId) {
        // Each type is matched by its own key against the batch list: file path, class name,
        // method signature plus begin line, field simple name plus modifier, statement body plus
        // begin line, or namespace name. Each match also gets the commit id and the commit history
        // map.
        ProxyDao proxyDao = (ProxyDao) sharedStaticMap.get(ProxyDao.class);
        switch (pNode.getNodeType().getName()) {
            case "file":
                return proxyDao.getFileDao().matchTrackerInfo(allCommitsMap,
                        pNode.getFilePath(), commitId, trackerInfos);
            case "class":
                return proxyDao
                        .getClassDao()
                        .matchTrackerInfo(
                                allCommitsMap,
                                ((ClassNode) pNode).getName(),
                                commitId,
                                trackerInfos);
            case "method":
                return proxyDao
                        .getMethodDao()
                        .matchTrackerInfo(
                                allCommitsMap,
                                ((MethodNode) pNode).getSignature(),
                                pNode.getBeginLine(),
                                commitId,
                                trackerInfos);
            case "field":
                return proxyDao
                        .getFieldDao()
                        .matchTrackerInfo(
                                allCommitsMap,
                                ((FieldNode) pNode).getSimpleName(),
                                ((FieldNode) pNode).getModifier(),
                                commitId,
                                trackerInfos);
            case "statement":
                return proxyDao
                        .getStatementDao()
                        .matchTrackerInfo(
                                allCommitsMap,
                                pNode.getBody(),
                                pNode.getBeginLine(),
                                commitId,
                                trackerInfos);
            case "namespace":
                return proxyDao
                        .getNamespaceDao()
                        .matchTrackerInfo(
                                allCommitsMap,
                                ((AnnotationNode) pNode).getName(),
                                commitId,
                                trackerInfos);
            default:
                break;
        }
        // Types not listed return null, which sends handleVersion to its NodeMapping fallback.
        return null;
    }
}
