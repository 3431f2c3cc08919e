package cn.edu.allevio.codetracker.scan.core;

import cn.edu.allevio.codetracker.scan.core.tree.BaseLanguageTree;
import cn.edu.allevio.codetracker.scan.domain.NodeType;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.BaseNode;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.FileNode;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.OneScanCommonData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jgit.diff.Edit;

/**
 * Maps JavaScript functions that moved within a file. In JavaScript a function may sit at the top,
 * in a class, in another function or in a block; moved elsewhere it is all deleted lines on one side
 * and all inserted lines on the other, which the line mapping cannot pair.
 */
public class LogicalChangedHandler {

    private static final LogicalChangedHandler INSTANCE = new LogicalChangedHandler();

    private LogicalChangedHandler() {
    }

    public static LogicalChangedHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Pairs each moved function of cur with the most similar moved function of pre (same signature
     * first) and its statements with theirs by position in the function and text. Each pair's status
     * is the node's own comparison; the line mapping that follows leaves these nodes alone.
     */
    public void jsTreeMapping(FileNode preFileNode, FileNode curFileNode, OneScanCommonData preOneScanCommonData,
                              OneScanCommonData curOneScanCommonData,
                              Map<String, Map<String, Map<Edit.Type, List<Integer>>>> editRange,
                              Map<String, List<String>> allCommitsMap, Map<NodeType, List<BaseNode>> nodeInfo) {
        List<BaseNode> preMoved = movedFunctions(preFileNode, PhysicalHandler.editedLines(editRange.get("pre").get(preFileNode.getFilePath())));
        List<BaseNode> curMoved = movedFunctions(curFileNode, PhysicalHandler.editedLines(editRange.get("cur").get(curFileNode.getFilePath())));
        if (preMoved.isEmpty()) {
            return;
        }
        for (BaseNode curFunction : curMoved) {
            BaseNode preFunction = curFunction.findMostSimilarNode(preMoved);
            if (preFunction == null) {
                continue;
            }
            pair(preFunction, curFunction);
            List<BaseNode> preStatements = statementsOf(preFunction);
            for (BaseNode curStatement : statementsOf(curFunction)) {
                preStatements.stream()
                        .filter(s -> !s.isMapping() && s.getUniqueIdentifier().equals(curStatement.getUniqueIdentifier()))
                        .findFirst().ifPresent(preStatement -> pair(preStatement, curStatement));
            }
        }
    }

    private static void pair(BaseNode pre, BaseNode cur) {
        // compared before linking: the comparison skips a mapped previous node
        cur.setChangeStatus(cur.compareThenGetChangeStatus(pre));
        NodeMapping.link(pre, cur);
    }

    /**
     * The functions whose lines all lie in the edited lines of their side, outermost only.
     */
    private static List<BaseNode> movedFunctions(FileNode fileNode, Set<Integer> edits) {
        List<BaseNode> functions = new ArrayList<>();
        if (edits.isEmpty()) {
            return functions;
        }
        BaseLanguageTree.travelAndHandle(Collections.singletonList(fileNode), node -> {
            if (node.getNodeType() == NodeType.METHOD && allEdited(node, edits) && !movedWithParent(node, edits)) {
                functions.add(node);
            }
        });
        return functions;
    }

    /**
     * Whether an enclosing function moved as a whole too (then the node moves with it).
     */
    private static boolean movedWithParent(BaseNode node, Set<Integer> edits) {
        for (BaseNode parent = node.getDirectParent(); parent != null && !(parent instanceof FileNode); parent = parent.getDirectParent()) {
            if (parent.getNodeType() == NodeType.METHOD && allEdited(parent, edits)) {
                return true;
            }
        }
        return false;
    }

    private static boolean allEdited(BaseNode node, Set<Integer> edits) {
        for (int line = node.getBeginLine(); line <= node.getEndLine(); line++) {
            if (!edits.contains(line)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Statements count their position from the function they belong to, which moves with it.
     */
    private static List<BaseNode> statementsOf(BaseNode function) {
        List<BaseNode> statements = new ArrayList<>();
        BaseLanguageTree.travelAndHandle(function.getChildren().get(NodeType.STATEMENT), node -> {
            if (node.getNodeType() == NodeType.STATEMENT && node.getDirectParent() == function) {
                statements.add(node);
            }
        });
        return statements;
    }
}
