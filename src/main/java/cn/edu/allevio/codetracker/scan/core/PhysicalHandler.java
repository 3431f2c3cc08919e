package cn.edu.allevio.codetracker.scan.core;

import cn.edu.allevio.codetracker.scan.core.map.FileMapping;
import cn.edu.allevio.codetracker.scan.core.tree.BaseLanguageTree;
import cn.edu.allevio.codetracker.scan.domain.NodeType;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.BaseNode;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.FileNode;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.OneScanCommonData;
import cn.edu.allevio.codetracker.scan.util.myers.diff.MyersDiff;
import cn.edu.allevio.codetracker.scan.util.myers.diff.MyersDifference;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.eclipse.jgit.diff.Edit;

/**
 * Maps two versions of a file (or of a class) by their lines: FileMapping pairs the nodes, the line
 * diff decides which paired nodes changed. The lines come from the two texts (C++) or from git's
 * edit ranges (the other languages, whose file nodes hold no text).
 */
public class PhysicalHandler {

    private static final PhysicalHandler INSTANCE = new PhysicalHandler();

    private PhysicalHandler() {
    }

    public static PhysicalHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Maps a C++ file by the diff of the two file texts (a C++ node holds its text), then settles the
     * records itself, since UnitedHandler does not after this call.
     */
    public void cppTreeMapping(FileNode preFileNode, FileNode curFileNode, OneScanCommonData preOneScanCommonData,
                               OneScanCommonData curOneScanCommonData, Map<String, List<String>> allCommitsMap,
                               Map<NodeType, List<BaseNode>> nodeInfo) {
        NodeMapping.setNodeMappedWithoutTrackerInfo(preFileNode, curFileNode, preOneScanCommonData, curOneScanCommonData,
                allCommitsMap, nodeInfo);
        curFileNode.setChangeStatus(preFileNode.getFilePath().equals(curFileNode.getFilePath())
                ? BaseNode.ChangeStatus.CHANGE : BaseNode.ChangeStatus.SELF_CHANGE);
        map(preFileNode, curFileNode, Optional.ofNullable(MyersDiff.getDiffMatchLines(preFileNode.getBody(),
                curFileNode.getBody())).orElseGet(MyersDifference::new));
        UnitedHandler.getInstance().handleTrackerInfo(preFileNode, curFileNode, preOneScanCommonData, allCommitsMap, nodeInfo);
    }

    /**
     * Maps the children of pre and cur (files or classes) that are not mapped yet, the lines of the
     * whole file matched by the edit ranges of the two sides (null: no line edited).
     */
    public void mapping(BaseNode pre, BaseNode cur, OneScanCommonData preOneScanCommonData,
                        OneScanCommonData curOneScanCommonData, Map<Edit.Type, List<Integer>> preRange,
                        Map<Edit.Type, List<Integer>> curRange, Map<String, List<String>> allCommitsMap,
                        Map<NodeType, List<BaseNode>> nodeInfo) {
        NodeMapping.link(pre, cur);
        map(pre, cur, lineDifference(pre, cur, editedLines(preRange), editedLines(curRange)));
    }

    /**
     * The steps of FileMapping.map, each on the nodes still unmapped: the levels, the statements of
     * the whole subtree, the levels below statements. Afterwards each node below cur is ADD, or
     * paired and judged by the lines; each unpaired node below pre is DELETE.
     */
    private static void map(BaseNode pre, BaseNode cur, MyersDifference difference) {
        LineMapping lineMapping = new LineMapping(difference);
        lineMapping.mapLevels(pre, cur);
        List<BaseNode> preStatements = unmappedBelow(pre, NodeType.STATEMENT);
        List<BaseNode> curStatements = unmappedBelow(cur, NodeType.STATEMENT);
        lineMapping.linkAligned(preStatements, curStatements);
        FileMapping.mapStatementNode(unmapped(preStatements), unmapped(curStatements), difference);
        lineMapping.mapLevels(pre, cur);
        lineMapping.settle(pre, cur);
    }

    static Set<Integer> editedLines(Map<Edit.Type, List<Integer>> range) {
        Set<Integer> lines = new HashSet<>();
        if (range != null) {
            range.values().forEach(lines::addAll);
        }
        return lines;
    }

    /**
     * The unedited lines of the two sides follow each other in the same order, so they pair up one by
     * one from the file's first line.
     */
    private static MyersDifference lineDifference(BaseNode pre, BaseNode cur, Set<Integer> preEdits, Set<Integer> curEdits) {
        MyersDifference difference = new MyersDifference();
        int preEnd = lastLine(pre);
        int curEnd = lastLine(cur);
        int preLine = 1;
        int curLine = 1;
        while (preLine <= preEnd && curLine <= curEnd) {
            if (preEdits.contains(preLine)) {
                preLine++;
            } else if (curEdits.contains(curLine)) {
                curLine++;
            } else {
                difference.matchLines.put(curLine++, preLine++);
            }
        }
        difference.deleteLines.addAll(preEdits);
        difference.addLines.addAll(curEdits);
        return difference;
    }

    private static int lastLine(BaseNode root) {
        AtomicInteger last = new AtomicInteger();
        BaseLanguageTree.travelAndHandle(Collections.singletonList(root), node -> last.set(Math.max(last.get(), node.getEndLine())));
        return last.get();
    }

    private static List<BaseNode> unmapped(List<BaseNode> nodes) {
        return nodes == null ? new ArrayList<>() : nodes.stream().filter(n -> !n.isMapping()).collect(Collectors.toList());
    }

    private static List<BaseNode> unmappedBelow(BaseNode root, NodeType type) {
        List<BaseNode> nodes = new ArrayList<>();
        root.getChildren().values().forEach(children -> BaseLanguageTree.travelAndHandle(children, node -> {
            if (node.getNodeType() == type && !node.isMapping()) {
                nodes.add(node);
            }
        }));
        return nodes;
    }

    /**
     * The line diff of one file pair and what follows from it.
     */
    private static final class LineMapping {
        private final MyersDifference difference;
        private final Set<Integer> preEdits;
        private final Set<Integer> curEdits;

        private LineMapping(MyersDifference difference) {
            this.difference = difference;
            this.preEdits = new HashSet<>(difference.deleteLines);
            this.curEdits = new HashSet<>(difference.addLines);
        }

        /**
         * Level by level below a mapped pair: FileMapping pairs the unmapped classes, methods, fields,
         * imports and namespaces; each pair is judged, and the subtrees of pairs of the same text are
         * linked node by node.
         */
        private void mapLevels(BaseNode pre, BaseNode cur) {
            cur.getChildren().forEach((type, children) -> {
                List<BaseNode> curNodes = unmapped(children);
                if (type != NodeType.STATEMENT && !curNodes.isEmpty()) {
                    FileMapping.mapCommonNode(unmapped(pre.getChildren().get(type)), curNodes, difference);
                }
            });
            cur.getChildren().values().forEach(children -> children.forEach(child -> {
                BaseNode preChild = child.getPreMappingBaseNode();
                if (preChild == null) {
                    return;
                }
                judge(preChild, child);
                if (BaseNode.ChangeStatus.UNCHANGED.equals(child.getChangeStatus())
                        || BaseNode.ChangeStatus.CHANGE_LINE.equals(child.getChangeStatus())) {
                    linkSame(preChild, child);
                }
                mapLevels(preChild, child);
            }));
        }

        /**
         * Two nodes of the same text have the same children: they are linked by type and position.
         */
        private void linkSame(BaseNode pre, BaseNode cur) {
            cur.getChildren().forEach((type, children) -> {
                List<BaseNode> preChildren = pre.getChildren().get(type);
                if (preChildren == null || preChildren.size() != children.size()) {
                    return;
                }
                for (int i = 0; i < children.size(); i++) {
                    BaseNode child = children.get(i);
                    BaseNode preChild = preChildren.get(i);
                    if (child.getPreMappingBaseNode() == null && !preChild.isMapping()) {
                        NodeMapping.link(preChild, child);
                        child.setChangeStatus(BaseNode.ChangeStatus.UNCHANGED);
                        linkSame(preChild, child);
                    }
                }
            });
        }

        /**
         * A statement whose first and last lines are unedited lines of a previous statement of the
         * same text is that statement.
         */
        private void linkAligned(List<BaseNode> preStatements, List<BaseNode> curStatements) {
            Map<String, Deque<BaseNode>> preByPlace = new HashMap<>();
            preStatements.forEach(pre -> preByPlace.computeIfAbsent(pre.getBeginLine() + ":" + pre.getEndLine() + ":" + pre.getBody(),
                    k -> new ArrayDeque<>()).add(pre));
            for (BaseNode cur : curStatements) {
                Deque<BaseNode> candidates = preByPlace.get(difference.matchLines.get(cur.getBeginLine()) + ":"
                        + difference.matchLines.get(cur.getEndLine()) + ":" + cur.getBody());
                if (candidates != null && !candidates.isEmpty()) {
                    NodeMapping.link(candidates.poll(), cur);
                    judge(cur.getPreMappingBaseNode(), cur);
                }
            }
        }

        /**
         * An open, CHANGE or UNCHANGED status of a pair is set by the lines: CHANGE when an edit
         * touches either node or their lines do not match, else UNCHANGED (the same text, maybe at
         * other lines). Other statuses (set by the nodes' own comparison) stay.
         */
        private void judge(BaseNode pre, BaseNode cur) {
            BaseNode.ChangeStatus status = cur.getChangeStatus();
            if (status != null && status != BaseNode.ChangeStatus.CHANGE && status != BaseNode.ChangeStatus.UNCHANGED) {
                return;
            }
            boolean same = Objects.equals(difference.matchLines.get(cur.getBeginLine()), pre.getBeginLine())
                    && Objects.equals(difference.matchLines.get(cur.getEndLine()), pre.getEndLine())
                    && !touched(preEdits, pre) && !touched(curEdits, cur);
            cur.setChangeStatus(same ? BaseNode.ChangeStatus.UNCHANGED : BaseNode.ChangeStatus.CHANGE);
        }

        private static boolean touched(Set<Integer> edits, BaseNode node) {
            for (int line = node.getBeginLine(); line <= node.getEndLine(); line++) {
                if (edits.contains(line)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Below cur each node without a previous one is ADD and each pair is judged; below pre each
         * unpaired node is DELETE.
         */
        private void settle(BaseNode pre, BaseNode cur) {
            cur.getChildren().values().forEach(children -> BaseLanguageTree.travelAndHandle(children, node -> {
                BaseNode preNode = node.getPreMappingBaseNode();
                if (preNode != null) {
                    judge(preNode, node);
                } else if (node.getChangeStatus() == null) {
                    node.setMapping(true);
                    node.setChangeStatus(BaseNode.ChangeStatus.ADD);
                }
            }));
            BaseLanguageTree.travelAndHandle(Collections.singletonList(pre), node -> {
                if (!node.isMapping()) {
                    node.setMapping(true);
                    node.setChangeStatus(BaseNode.ChangeStatus.DELETE);
                }
            });
        }
    }
}
