/*
 * Matches the nodes of a file's previous version to those of its current version, labels current
 * nodes ADD, CHANGE or UNCHANGED and unmatched previous nodes DELETE, and links each matched pair
 * through setPreMappingBaseNode. map starts at the file pair. mapCurLevelNodes handles
 * non-statement children type by type and recurses into changed pairs, then mapStatementNode pairs
 * every statement in the file against one whole-file Myers diff. Within a level, pairs are found
 * first by equal unique identifier, then by the share of a node's lines that the diff matches into
 * one previous node, and finally by findMostSimilarNode. The mapping flag is the shared state: the
 * line and similarity passes skip nodes already marked, and setChildrenMapped labels only nodes
 * not yet marked.
 */
package cn.edu.allevio.codetracker.scan.core.map;

import cn.edu.allevio.codetracker.scan.core.tree.BaseLanguageTree;
import cn.edu.allevio.codetracker.scan.domain.NodeType;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.BaseNode;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.FileNode;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.StatementNode;
import cn.edu.allevio.codetracker.scan.util.myers.diff.MyersDiff;
import cn.edu.allevio.codetracker.scan.util.myers.diff.MyersDifference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileMapping {
    private static final Logger log = LoggerFactory.getLogger(FileMapping.class);

    /**
     * The file pair is always set to CHANGE, even when nothing inside differs. Statements at every
     * depth are gathered up front so they can be matched in one flat pass against the file-level
     * diff.
     */
    public static boolean map(FileNode preFileNode, FileNode curFileNode) {
        curFileNode.setChangeStatus(BaseNode.ChangeStatus.CHANGE);
        curFileNode.setMapping(true);
        preFileNode.setMapping(true);
        curFileNode.setPreMappingBaseNode(preFileNode);
        List<BaseNode> preStatement = getAllStatementNodes(List.of(preFileNode));
        List<BaseNode> curStatement = getAllStatementNodes(List.of(curFileNode));

        // Non-statement structure is mapped first, so statements beneath nodes labeled there may
        // already be marked when the statement pass runs.
        mapCurLevelNodes(preFileNode,curFileNode);
        // The file diff is passed without shifting, so its line numbers are used directly as file
        // lines.
        mapStatementNode(preStatement, curStatement, MyersDiff.getDiffMatchLines(preFileNode.getBody(), curFileNode.getBody()));
        return true;
    }

    /**
     * 映射当前层级节点
     *
     * @param preNode 前一个节点
     * @param curNode 当前节点
     */
    public static boolean mapCurLevelNodes(BaseNode preNode, BaseNode curNode) {
        // Without both bodies there is nothing to diff, so the level is left unmapped and false is
        // returned; no caller here checks that result.
        if (StringUtils.isEmpty(preNode.getBody()) || StringUtils.isEmpty(curNode.getBody())) {
            log.info("BaseNode body is null");
            return false;
        }
        MyersDifference levelDifference = MyersDiff.getDiffMatchLines(preNode.getBody(), curNode.getBody());
        // the diff counts from each body's first line, the child nodes from the file's first line
        Map<Integer, Integer> fileLines = new HashMap<>();
        levelDifference.matchLines.forEach((cur, pre) -> fileLines.put(cur + Math.max(curNode.getBeginLine(), 1) - 1,
                pre + Math.max(preNode.getBeginLine(), 1) - 1));
        // Replaces the diff's map so that mapCommonNode and getMaxRatioNode compare children by
        // file line numbers.
        levelDifference.matchLines = fileLines;
        // 当前层级的子节点是否有非statement类型的，如果有 则进行映射
        Map<NodeType, List<BaseNode>> preChildren = preNode.getChildren();
        Map<NodeType, List<BaseNode>> curChildren = curNode.getChildren();
        for (NodeType nodeType : curChildren.keySet()) {
            if (nodeType.equals(NodeType.STATEMENT)) {
                continue;
            }
            List<BaseNode> nodes = curChildren.get(nodeType);
            if (nodes == null || nodes.isEmpty()) {
                continue;
            }
            // preChildren may hold no list for this type; mapCommonNode then labels every node
            // ADD.
            mapCommonNode(preChildren.get(nodeType), nodes, levelDifference);
        }
        // 如果当前层级没有出现这种类型的节点 那么就是全部删除
        for (NodeType nodeType : preChildren.keySet()) {
            List<BaseNode> nodes = preChildren.get(nodeType);
            // 当前层未出现过这种类型的子节点，说明这个类型的节点都被删除了
            if (nodeType.equals(NodeType.STATEMENT) || curChildren.containsKey(nodeType)) {
                continue;
            }
            BaseLanguageTree.travelAndHandle(nodes, baseNode -> {
                if (baseNode.isMapping()) {
                    return;
                }
                baseNode.setMapping(true);
                baseNode.setChangeStatus(BaseNode.ChangeStatus.DELETE);
            });
        }
        return true;
    }

    /**
     * 获取全部的statement子节点
     *
     * @param baseNodes 当前节点
     * @return 所有的statement子节点
     */
    private static List<BaseNode> getAllStatementNodes(List<BaseNode> baseNodes) {
        List<BaseNode> res = new ArrayList<>();
        // Collects StatementNode instances in traversal order; getMaxRatioNode depends on this
        // order when statement ranges nest.
        BaseLanguageTree.travelAndHandle(baseNodes, baseNode -> {
            if (baseNode instanceof StatementNode) {
                res.add(baseNode);
            }
        });
        return res;
    }

    /**
     * 映射前一个版本和当前版本相同类型的子节点
     *
     * @param preNodes  前一个节点
     * @param curNodes  当前节点
     * @param levelDifference diff信息
     * @return 是否执行成功
     */
    public static boolean mapCommonNode(List<? extends BaseNode> preNodes, List<? extends BaseNode> curNodes
            , MyersDifference levelDifference) {
        // 无法映射的节点
        Map<BaseNode.ChangeStatus, List<BaseNode>> nodeMap = new HashMap<>();
        List<BaseNode> deleteList = new ArrayList<>();
        List<BaseNode> unchangedList = new ArrayList<>();
        List<BaseNode> addList = new ArrayList<>();
        // With no previous node of this type every node is added, and its descendants with it.
        if (preNodes == null || preNodes.isEmpty()) {
            curNodes.forEach(baseNode -> {
                baseNode.setMapping(true);
                baseNode.setChangeStatus(BaseNode.ChangeStatus.ADD);
                addList.add(baseNode);
            });
            nodeMap.put(BaseNode.ChangeStatus.ADD, addList);
            setChildrenMapped(nodeMap);
            return true;
        }

        // 唯一ID完全相同的
        for (BaseNode curNode : curNodes) {
            for (BaseNode preNode : preNodes) {
                if (preNode.getUniqueIdentifier().equals(curNode.getUniqueIdentifier())) {
                    handleMappedNodes(curNode, preNode, unchangedList);
                }
            }
        }

        // 根据Myers Diff的结果把还没有匹配的节点进行匹配
        myersDiffMatch(preNodes, curNodes, levelDifference.matchLines);

        // 根据余弦相似度进行匹配
        cosineSimilarityMatch(preNodes, curNodes, addList, deleteList);

        // 处理新增和删除的节点
        nodeMap.put(BaseNode.ChangeStatus.ADD, addList);
        nodeMap.put(BaseNode.ChangeStatus.DELETE, deleteList);
        nodeMap.put(BaseNode.ChangeStatus.UNCHANGED, unchangedList);
        // Only nodes not yet marked receive a list's status: unmatched added or deleted nodes
        // themselves, plus whatever unmarked nodes the traversal reaches beneath the listed ones.
        setChildrenMapped(nodeMap);

        // 匹配修改节点的子节点
        for (BaseNode curNode : curNodes) {
            if (!BaseNode.ChangeStatus.CHANGE.equals(curNode.getChangeStatus())) {
                continue;
            }
            Map<NodeType, List<BaseNode>> children = curNode.getChildren();
            if (children == null || children.keySet().isEmpty()) {
                continue;
            }
            mapCurLevelNodes(curNode.getPreMappingBaseNode(), curNode);
        }
        return true;
    }

    /**
     * 根据余弦相似度进行匹配
     *
     * @param preNodes  前一个节点
     * @param curNodes  当前节点
     * @param addList  新增节点的集合
     * @param deleteList 删除节点的集合
     */
    private static void cosineSimilarityMatch(List<? extends BaseNode> preNodes, List<? extends BaseNode> curNodes
            , List<BaseNode> addList
            , List<BaseNode> deleteList) {
        for (BaseNode curNode : curNodes) {
            // Only current nodes still unmatched after the identifier and line passes get the
            // similarity search, and a null result means the node is new.
            if (curNode.isMapping()) {
                continue;
            }
            BaseNode mostSimilarNode = curNode.findMostSimilarNode(preNodes);
            if (mostSimilarNode == null) {
                addList.add(curNode);
                continue;
            }
            // The previous node is found by uuid within preNodes so the link points at that list's
            // element; both it and the returned node are marked.
            preNodes.forEach(preNode -> {
                if (preNode.getUuid().equals(mostSimilarNode.getUuid())) {
                    preNode.setMapping(true);
                    curNode.setPreMappingBaseNode(preNode);
                }
            });
            curNode.setMapping(true);
            curNode.setChangeStatus(BaseNode.ChangeStatus.CHANGE);
            mostSimilarNode.setMapping(true);
        }
        // 如果前一个版本的节点没有被映射到，那么就代表当前这些节点被删除了
        for (BaseNode baseNode : preNodes) {
            if (baseNode.isMapping()) {
                continue;
            }
            deleteList.add(baseNode);
        }
    }

    /**
     * 根据Myers Diff的结果把还没有匹配的节点进行匹配
     *
     * @param preNodes 前一个节点
     * @param curNodes 当期节点
     * @param matchLines 匹配的行
     */
    private static void myersDiffMatch(List<? extends BaseNode> preNodes, List<? extends BaseNode> curNodes, Map<Integer, Integer> matchLines) {
        for (BaseNode curNode : curNodes) {
            // 已经进行匹配的跳过
            if (curNode.isMapping()) {
                continue;
            }

            // 匹配
            Map<Integer, Double> res = getMaxRatioNode(preNodes, curNode, matchLines);
            if (res.isEmpty()) {
                continue;
            }

            int index = res.keySet().stream().findFirst().get();
            preNodes.get(index).setMapping(true);
            curNode.setMapping(true);
            curNode.setPreMappingBaseNode(preNodes.get(index));
            curNode.setChangeStatus(BaseNode.ChangeStatus.CHANGE);
        }
    }

    /**
     * 在前版本中选一个和当前版本最匹配的节点，用于Myers Diff匹配
     *
     * @param preNodes   前一个节点
     * @param curNode   当前节点
     * @param matchLines 匹配的行
     * @return 最匹配的下标和匹配程度
     */
    private static Map<Integer, Double> getMaxRatioNode(List<? extends BaseNode> preNodes
            , BaseNode curNode, Map<Integer, Integer> matchLines) {
        // 查找下标的映射 之前的在myers diff中的下标也会改变 为lines变量
        // 初始化
        // 获取当前节点对应前一节点的行范围
        int maxLine = 100000;
        // The line-owner table has at least 100000 slots and grows to one past the largest
        // previous end line; for example, an end line of 120000 gives 120001 slots.
        for (BaseNode preNode : preNodes) {
            if (preNode.getEndLine() >= maxLine) {
                maxLine = preNode.getEndLine() + 1;
            }
        }
        int[] line = new int[maxLine];
        Arrays.fill(line, -1);
        // Each file line gets the index of the previous node covering it, or -1 if none; where
        // ranges nest, the node later in the list overwrites the earlier one.
        for (int i = 0; i < preNodes.size(); i++) {
            for (int j = preNodes.get(i).getBeginLine(); j <= preNodes.get(i).getEndLine(); j++) {
                line[j] = i;
            }
        }
        // 计算当前节点的行范围
        int length = curNode.getEndLine() - curNode.getBeginLine() + 1;
        // 获取当前节点对应版本范围内匹配的行，根据历史版本的行去找到属于那个节点
        double[] preMatchLines = new double[preNodes.size()];
        // Counts, for each previous node, how many of the current node's lines the diff matched
        // into lines that node owns.
        for (int i = curNode.getBeginLine(); i <= curNode.getEndLine(); i++) {
            if (matchLines.containsKey(i)) {
                int index = line[matchLines.get(i)];
                if (index != -1) {
                    preMatchLines[index] += 1;
                }
            }
        }
        // Ties go to the lowest index because only a strictly larger count moves maxIndex;
        // preNodes must be non-empty, or index 0 does not exist.
        int maxIndex = 0;
        for (int i = 0; i < preMatchLines.length; i++) {
            if (preMatchLines[i] > preMatchLines[maxIndex]) {
                maxIndex = i;
            }
        }
        Map<Integer, Double> res = new HashMap<>();
        double ratio = preMatchLines[maxIndex] / length;
        if (ratio >= 0.4 && !preNodes.get(maxIndex).isMapping()) {
            res.put(maxIndex, ratio);
        }
        return res;
    }

    /**
     * 处理已经mapping前一个版本的节点
     *
     * @param curNode     当前节点
     * @param preNode      前一个节点
     * @param unchangedList 没有变化的list
     */
    private static void handleMappedNodes(BaseNode curNode, BaseNode preNode, List<BaseNode> unchangedList) {
        preNode.setMapping(true);
        curNode.setMapping(true);
        curNode.setPreMappingBaseNode(preNode);
        // Both nodes are linked before this check, so a pair with an empty body stays mapped but
        // keeps its earlier status and is not listed as unchanged.
        if (StringUtils.isEmpty(preNode.getBody()) || StringUtils.isEmpty(curNode.getBody())) {
            log.info("BaseNode body is null");
            return;
        }
        // 如果修改节点没有变化 那么就是未变化 否则就是修改
        MyersDifference myersDifference = MyersDiff.getDiffMatchLines(preNode.getBody(), curNode.getBody());
        // Any added or deleted line in the pair's own bodies makes it CHANGE, which mapCommonNode
        // later uses to descend into its children.
        if (myersDifference.addLines.isEmpty() && myersDifference.deleteLines.isEmpty()) {
            curNode.setChangeStatus(BaseNode.ChangeStatus.UNCHANGED);
            unchangedList.add(curNode);
        } else {
            curNode.setChangeStatus(BaseNode.ChangeStatus.CHANGE);
        }
    }

    /**
     * 设置子节点为mapped为true 并设置修改状态
     * @param nodes 节点集合
     */
    private static void setChildrenMapped(Map<BaseNode.ChangeStatus, List<BaseNode>> nodes) {
        // Statuses are applied in the map's iteration order, and a node marked under one status is
        // skipped by later ones.
        for (BaseNode.ChangeStatus changeStatus : nodes.keySet()) {
            BaseLanguageTree.travelAndHandle(nodes.get(changeStatus), baseNode -> {
                if (baseNode.isMapping()) {
                    return;
                }
                baseNode.setMapping(true);
                baseNode.setChangeStatus(changeStatus);
            });
        }
    }

    /**
     * Pairs statements across the whole file greedily by line-match ratio, then passes the
     * leftovers to the similarity pass; it returns false only when no diff was given.
     */
    public static boolean mapStatementNode(List<BaseNode> preNodes, List<BaseNode> curNodes, MyersDifference fileDifference) {
        if (fileDifference == null) {
            return false;
        }
        Map<BaseNode.ChangeStatus, List<BaseNode>> nodeMap = new HashMap<>();
        List<BaseNode> deleteList = new ArrayList<>();
        List<BaseNode> unchangedList = new ArrayList<>();
        List<BaseNode> addList = new ArrayList<>();
        // Sorted by descending ratio, so higher-ratio pairs claim previous statements first; of equal
        // ratios the later (inner) statement first, as inner statements own the lines they share.
        List<double[]> matchedNodes = new ArrayList<>();
        if (curNodes.isEmpty()) {
            return true;
        }
        // With no previous statements every current statement is new; they are not marked
        // beforehand, so setChildrenMapped labels them ADD.
        if (preNodes.isEmpty()) {
            nodeMap.put(BaseNode.ChangeStatus.ADD, curNodes);
            setChildrenMapped(nodeMap);
            return true;
        }
        // Candidates are computed before any claiming, so two current statements may name the same
        // previous one; the sorted loop below settles that.
        for (int i = 0; i < curNodes.size(); i++) {
            Map<Integer, Double> res = getMaxRatioNode(preNodes, curNodes.get(i), fileDifference.matchLines);
            if (res.isEmpty()) {
                continue;
            }
            int index = res.keySet().stream().findFirst().get();
            double value = res.values().stream().findFirst().get();
            // The indices are stored as doubles so one array type can be sorted, and they are cast
            // back below.
            matchedNodes.add(new double[]{value, i, index});
        }
        // Example: entries (0.8, 3, 1) and (0.8, 5, 1) sort with current 5 first, so it claims
        // previous statement 1 and current 3 is skipped.
        matchedNodes.sort((a, b) -> a[0] != b[0] ? Double.compare(b[0], a[0]) : Double.compare(b[1], a[1]));
        if (!matchedNodes.isEmpty()) {
            for (double[] matched : matchedNodes) {
                double ratio = matched[0];
                int preIndex = (int) matched[2];
                int curIndex = (int) matched[1];
                // A previous statement that is already claimed is skipped, which leaves this
                // current one for cosineSimilarityMatch.
                if (preNodes.get(preIndex).isMapping()) {
                    continue;
                }
                BaseNode curNode = curNodes.get(curIndex);
                BaseNode preNode = preNodes.get(preIndex);
                preNode.setMapping(true);
                curNode.setMapping(true);
                curNode.setPreMappingBaseNode(preNode);
                // A ratio of 1 means every line of the current statement matched into that
                // previous statement, and it is labeled unchanged without comparing bodies.
                if (ratio == 1) {
                    curNode.setChangeStatus(BaseNode.ChangeStatus.UNCHANGED);
                    unchangedList.add(curNode);
                } else {
                    curNode.setChangeStatus(BaseNode.ChangeStatus.CHANGE);
                    Map<NodeType, List<BaseNode>> children = curNodes.get(curIndex).getChildren();
                    if (children == null || children.keySet().isEmpty()) {
                        continue;
                    }
                    mapCurLevelNodes(preNode,curNode);
                }
            }
        }
        // 匹配并标记出 新增 删除 全部 的 节点
        cosineSimilarityMatch(preNodes, curNodes, addList, deleteList);
        nodeMap.put(BaseNode.ChangeStatus.ADD, addList);
        nodeMap.put(BaseNode.ChangeStatus.DELETE, deleteList);
        nodeMap.put(BaseNode.ChangeStatus.UNCHANGED, unchangedList);
        setChildrenMapped(nodeMap);
        return true;
    }
}
