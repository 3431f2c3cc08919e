package cn.edu.allevio.codetracker.scan.core;

import cn.edu.allevio.codetracker.scan.core.tree.BaseLanguageTree;
import cn.edu.allevio.codetracker.scan.dao.ProxyDao;
import cn.edu.allevio.codetracker.scan.domain.NodeType;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.AnnotationNode;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.BaseNode;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.ClassNode;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.FieldNode;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.ImportNode;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.MethodNode;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.OneScanCommonData;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.TrackerInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Links the nodes of two versions and looks up the stored record of a node.
 */
public class NodeMapping {

    /**
     * The node types whose records UnitedHandler.handleTrackerInfo fetches per file.
     */
    private static final Set<NodeType> FETCHED_TYPES = EnumSet.of(NodeType.FILE, NodeType.CLASS, NodeType.METHOD,
            NodeType.FIELD, NodeType.STATEMENT, NodeType.NAMESPACE);

    private static final Map<Class<?>, Object> sharedStaticMap = new LinkedHashMap<>();

    private NodeMapping() {
    }

    public static void putSharedStaticValInMap(Class<?> key, Object value) {
        if (!value.getClass().getName().contains(key.getName())) {
            throw new ClassCastException();
        }
        sharedStaticMap.put(key, value);
    }

    /**
     * Links pre to cur as mapped and files the nodes of pre's subtree by type into nodeInfo, whose
     * records handleTrackerInfo then fetches with one query per type.
     */
    public static void setNodeMappedWithoutTrackerInfo(BaseNode pre, BaseNode cur, OneScanCommonData preOneScanCommonData,
                                                       OneScanCommonData curOneScanCommonData,
                                                       Map<String, List<String>> allCommitsMap,
                                                       Map<NodeType, List<BaseNode>> nodeInfo) {
        link(pre, cur);
        putNodeInfo(pre, nodeInfo);
    }

    static void link(BaseNode pre, BaseNode cur) {
        pre.setMapping(true);
        cur.setMapping(true);
        cur.setPreMappingBaseNode(pre);
    }

    /**
     * Only non-empty lists go in: handleTrackerInfo skips an empty one.
     */
    static void putNodeInfo(BaseNode pre, Map<NodeType, List<BaseNode>> nodeInfo) {
        BaseLanguageTree.travelAndHandle(Collections.singletonList(pre), node -> {
            if (FETCHED_TYPES.contains(node.getNodeType())) {
                nodeInfo.computeIfAbsent(node.getNodeType(), k -> new ArrayList<>()).add(node);
            }
        });
    }

    /**
     * The record of one node: deleted gives the live meta record at the node's file path, otherwise
     * the raw records under its parent's root uuid, picked for the commit of data. When the meta
     * record is not found there (the meta rows moved on: the statements of a renamed file keep their
     * old path, at a merge the other branch has already changed the row), the raw records are asked.
     *
     * @return null when nothing is recorded, or for a node type without a DAO
     */
    public static TrackerInfo getTrackerInfo(BaseNode node, OneScanCommonData data, boolean deleted,
                                             Map<String, List<String>> allCommitsMap) {
        String parentRootUuid = node.getDirectParent() == null ? null : node.getDirectParent().getRootUuid();
        TrackerInfo trackerInfo = findTrackerInfo(node, data, deleted, parentRootUuid, allCommitsMap);
        if (trackerInfo == null && deleted && parentRootUuid != null) {
            trackerInfo = findTrackerInfo(node, data, false, parentRootUuid, allCommitsMap);
        }
        // the import records come without a max version; the latest is at least this one
        if (trackerInfo != null && trackerInfo.getMaxVersion() < trackerInfo.getVersion()) {
            trackerInfo.setMaxVersion(trackerInfo.getVersion());
        }
        return trackerInfo;
    }

    private static TrackerInfo findTrackerInfo(BaseNode node, OneScanCommonData data, boolean deleted, String parentRootUuid,
                                               Map<String, List<String>> allCommitsMap) {
        ProxyDao proxyDao = (ProxyDao) sharedStaticMap.get(ProxyDao.class);
        String filePath = node.getFilePath();
        String repoUuid = data.getRepoUuid();
        String commit = data.getCommit();
        switch (node.getNodeType()) {
            case FILE:
                return proxyDao.getFileDao().getTrackerInfo(deleted, filePath, filePath, repoUuid, parentRootUuid, commit, allCommitsMap);
            case CLASS:
                return proxyDao.getClassDao().getTrackerInfo(deleted, filePath, ((ClassNode) node).getName(), repoUuid, parentRootUuid, commit, allCommitsMap);
            case METHOD:
                return proxyDao.getMethodDao().getTrackerInfo(deleted, filePath, ((MethodNode) node).getSignature(), repoUuid, parentRootUuid, commit, allCommitsMap);
            case FIELD:
                return proxyDao.getFieldDao().getTrackerInfo(deleted, filePath, ((FieldNode) node).getSimpleName(), repoUuid, parentRootUuid, commit, allCommitsMap);
            case STATEMENT:
                return proxyDao.getStatementDao().getTrackerInfo(deleted, filePath, node.getBody(), repoUuid, parentRootUuid, commit, allCommitsMap);
            case NAMESPACE:
                return proxyDao.getNamespaceDao().getTrackerInfo(deleted, filePath, ((AnnotationNode) node).getName(), repoUuid, data.getBranch(), parentRootUuid);
            case IMPORT:
                return proxyDao.getImportDao().getTrackerInfo(deleted, filePath, ((ImportNode) node).getImportName(), repoUuid, data.getBranch(), parentRootUuid);
            default:
                return null;
        }
    }
}
