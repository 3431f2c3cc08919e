package cn.edu.allevio.codetracker.scan.dao;

import cn.edu.allevio.codetracker.scan.core.tree.BaseLanguageTree;
import cn.edu.allevio.codetracker.scan.domain.NodeType;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.BaseNode;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.ClassNode;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.FieldNode;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.MethodNode;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.OneScanCommonData;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Repository;

/**
 * One bean holding every element DAO. A class, not an interface: UnitedHandler checks its class name.
 */
@Getter
@Repository
@RequiredArgsConstructor
public class ProxyDao {

    private final FileDao fileDao;
    private final ClassDao classDao;
    private final MethodDao methodDao;
    private final FieldDao fieldDao;
    private final StatementDao statementDao;
    private final NamespaceDao namespaceDao;
    private final ImportDao importDao;

    /**
     * Saves the tree's files, classes, methods, fields, statements and imports by change status:
     * the current tree (cur) its added and changed nodes, the previous tree its deleted ones.
     * Namespaces are saved by CppTree itself.
     */
    public void saveBaseInfo(BaseLanguageTree tree, OneScanCommonData oneScanCommonData, boolean cur) {
        Map<NodeType, List<? extends BaseNode>> nodeInfos = tree.getNodeInfosMap();
        save(tree.getFileInfos(), oneScanCommonData, cur, fileDao::setAddInfo, fileDao::setDeleteInfo, fileDao::setChangeInfo);
        save(nodeInfos.get(NodeType.CLASS), oneScanCommonData, cur, classDao::setAddInfo, classDao::setDeleteInfo, classDao::setChangeInfo);
        save(nodeInfos.get(NodeType.METHOD), oneScanCommonData, cur, methodDao::setAddInfo, methodDao::setDeleteInfo, methodDao::setChangeInfo);
        save(nodeInfos.get(NodeType.FIELD), oneScanCommonData, cur, fieldDao::setAddInfo, fieldDao::setDeleteInfo, fieldDao::setChangeInfo);
        save(nodeInfos.get(NodeType.STATEMENT), oneScanCommonData, cur, statementDao::setAddInfo, statementDao::setDeleteInfo, statementDao::setChangeInfo);
        // an import is never changed, only added or deleted
        save(nodeInfos.get(NodeType.IMPORT), oneScanCommonData, cur, importDao::setAddInfo, importDao::setDeleteInfo, null);
    }

    private <T extends BaseNode> void save(List<? extends BaseNode> nodes, OneScanCommonData oneScanCommonData, boolean cur,
                                           BiConsumer<Set<T>, OneScanCommonData> add, BiConsumer<Set<T>, OneScanCommonData> delete,
                                           BiConsumer<Set<T>, OneScanCommonData> change) {
        if (nodes == null || nodes.isEmpty())
            return;
        Map<String, Set<T>> nodeMap = BaseNode.initNodeMap();
        BaseNode.extractRecordedNodes(nodeMap, nodes, cur);
        add.accept(nodeMap.get(BaseNode.ChangeStatus.ADD.getName()), oneScanCommonData);
        delete.accept(nodeMap.get(BaseNode.ChangeStatus.DELETE.getName()), oneScanCommonData);
        if (change != null)
            change.accept(nodeMap.get(BaseNode.ChangeStatus.CHANGE.getName()), oneScanCommonData);
    }

    /**
     * The unchanged classes, methods and fields of a renamed file: their meta rows take the new
     * path and data, no change is recorded.
     */
    public void saveMetaInfo(Set<ClassNode> classNodes, Set<MethodNode> methodNodes, Set<FieldNode> fieldNodes, OneScanCommonData oneScanCommonData) {
        classDao.updateMetaInfo(classNodes, oneScanCommonData);
        methodDao.updateMetaInfo(methodNodes, oneScanCommonData);
        fieldDao.updateMetaInfo(fieldNodes, oneScanCommonData);
    }

    /**
     * Removes the rows an earlier attempt at this commit left, so that scanning it again adds no duplicates.
     */
    public void handleRepeatedCommitInfo(String commit, String repoUuid) {
        fileDao.handleRepeatedFileInfo(commit, repoUuid);
        classDao.handleRepeatedClassInfo(commit, repoUuid);
        methodDao.handleRepeatedMethodInfo(commit, repoUuid);
        fieldDao.handleRepeatedFieldInfo(commit, repoUuid);
        statementDao.handleRepeatedStatementInfo(commit, repoUuid);
        namespaceDao.handleRepeatedNamespaceInfo(commit, repoUuid);
        importDao.handleRepeatedImportInfo(commit, repoUuid);
    }
}
