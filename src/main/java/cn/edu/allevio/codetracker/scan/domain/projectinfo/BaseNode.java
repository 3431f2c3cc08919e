package cn.edu.allevio.codetracker.scan.domain.projectinfo;

import cn.edu.allevio.codetracker.scan.domain.NodeType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

/**
 * A node of a parsed source tree: a file, class, method, field, statement, import or namespace.
 * Equality is left to the subclasses; the base keeps object identity.
 */
@Getter
@Setter
public abstract class BaseNode {

    /**
     * Given at construction; the trees copy it into rootUuid after parsing.
     */
    @Setter(AccessLevel.NONE)
    protected String uuid;
    /**
     * The uuid of the tracked element this node is a version of.
     */
    protected String rootUuid;
    protected String filePath;
    protected int beginLine;
    protected int endLine;
    protected int beginColumn;
    protected int endColumn;
    protected int beginPosition;
    protected int endPosition;
    protected String body;
    protected ChangeStatus changeStatus;
    protected int version = 1;
    protected String lastChangeCommit;
    protected BaseNode directParent;
    /**
     * The ancestor right below the file node (C++ only).
     */
    protected BaseNode trackerParent;
    /**
     * True once the node has been paired (or judged added or deleted) by the mapping.
     */
    protected boolean mapping;
    protected BaseNode preMappingBaseNode;
    protected boolean mergeHandled;
    protected NodeType nodeType;
    @Setter(AccessLevel.NONE)
    protected Map<NodeType, List<BaseNode>> children = new HashMap<>();

    protected BaseNode() {
        this.uuid = UUID.randomUUID().toString();
    }

    public abstract String getUniqueIdentifier();

    public abstract ChangeStatus compareThenGetChangeStatus(BaseNode baseNode);

    /**
     * @return the candidate this node most likely evolved from, or null when none is similar enough
     */
    public BaseNode findMostSimilarNode(List<? extends BaseNode> candidates) {
        return null;
    }

    /**
     * Files the child under its own node type.
     */
    public void putIntoChildren(BaseNode child) {
        children.computeIfAbsent(child.getNodeType(), k -> new ArrayList<>()).add(child);
    }

    public void putIntoChildren(List<? extends BaseNode> childList) {
        childList.forEach(this::putIntoChildren);
    }

    /**
     * A node that a merge only seemed to add (it exists on the other side) is not a change.
     */
    public void setUnchangedAtMerge() {
        setChangeStatus(ChangeStatus.UNCHANGED);
    }

    /**
     * @return how many lines this node reaches beyond [begin, end] on both sides, or -1 when it
     * does not contain that range
     */
    public int calMinusWithRange(int begin, int end) {
        if (beginLine > begin || endLine < end) {
            return -1;
        }
        return (begin - beginLine) + (endLine - end);
    }

    /**
     * @return empty node sets keyed by the names of ADD, DELETE and CHANGE; the sets compare by
     * identity, so distinct nodes that the subclasses call equal (same import text in two files)
     * are all kept
     */
    public static <T extends BaseNode> Map<String, Set<T>> initNodeMap() {
        Map<String, Set<T>> map = new HashMap<>(4);
        for (ChangeStatus status : new ChangeStatus[]{ChangeStatus.ADD, ChangeStatus.DELETE, ChangeStatus.CHANGE}) {
            map.put(status.getName(), Collections.newSetFromMap(new IdentityHashMap<>()));
        }
        return map;
    }

    /**
     * Sorts the nodes that must be recorded into the buckets of {@link #initNodeMap()}: from the
     * current tree (cur) the added ones under ADD and the changed ones (CHANGE or SELF_CHANGE) under
     * CHANGE, from the previous tree the deleted ones under DELETE. A null list adds nothing.
     */
    @SuppressWarnings("unchecked")
    public static <T extends BaseNode> void extractRecordedNodes(Map<String, Set<T>> buckets, List<? extends BaseNode> nodes, boolean cur) {
        if (nodes == null) {
            return;
        }
        for (BaseNode node : nodes) {
            ChangeStatus status = node.getChangeStatus();
            if (cur && status == ChangeStatus.ADD) {
                buckets.get(ChangeStatus.ADD.getName()).add((T) node);
            } else if (cur && (status == ChangeStatus.CHANGE || status == ChangeStatus.SELF_CHANGE)) {
                buckets.get(ChangeStatus.CHANGE.getName()).add((T) node);
            } else if (!cur && status == ChangeStatus.DELETE) {
                buckets.get(ChangeStatus.DELETE.getName()).add((T) node);
            }
        }
    }

    /**
     * How a node differs from its previous version. A lower priority is a more significant change;
     * the statuses ranked above CHANGE (UNCHANGED, CHANGE_LINE, CHANGE_RECORD) record no change of
     * the element and keep its version.
     */
    public enum ChangeStatus {
        ADD("ADD", 1),
        DELETE("DELETE", 2),
        SELF_CHANGE("SELF_CHANGE", 3),
        CHANGE("CHANGE", 4),
        /**
         * The text differs only in what plainBody drops (blanks, comments).
         */
        CHANGE_RECORD("CHANGE_RECORD", 5),
        /**
         * Same text at other lines.
         */
        CHANGE_LINE("CHANGE_LINE", 6),
        UNCHANGED("UNCHANGED", 7);

        private final String name;
        private final int priority;

        ChangeStatus(String name, int priority) {
            this.name = name;
            this.priority = priority;
        }

        public String getName() {
            return name;
        }

        public int getPriority() {
            return priority;
        }
    }
}
