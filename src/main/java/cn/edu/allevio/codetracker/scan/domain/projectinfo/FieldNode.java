/*
 * Models a field declaration as a node in the scanned code tree, with its name, modifier, type and
 * initial value. Matching across versions runs in two steps: findMostSimilarNode picks the closest
 * unmapped field by cosine similarity of full names, and compareThenGetChangeStatus then
 * classifies how the matched pair differs.
 */
package cn.edu.allevio.codetracker.scan.domain.projectinfo;

import cn.edu.allevio.codetracker.scan.domain.NodeType;
import cn.edu.allevio.codetracker.scan.util.comparison.CosineUtil;
import lombok.Data;

import java.util.List;
import java.util.stream.Collectors;

@Data
public class FieldNode extends BaseNode {
    private String fullName;
    private String simpleName;
    private String modifier;
    private String simpleType;
    private String initValue;
    private String parentName;
    private String metaFileUuid;

    /**
     * Overrides the Lombok getter so the name comes from the direct parent, a file or class node,
     * rather than the parentName field; any other parent, or none, gives null.
     */
    public String getParentName() {
        BaseNode parent = this.getDirectParent();
        if(parent instanceof FileNode) {
            return ((FileNode) parent).getName();
        } else if (parent instanceof ClassNode) {
            return ((ClassNode) parent).getName();
        }
        return null;
    }

    public FieldNode(String simpleName, String modifier, String simpleType, String initValue) {
        super.setNodeType(NodeType.FIELD);
        this.simpleName = simpleName;
        this.modifier = modifier;
        this.simpleType = simpleType;
        this.initValue = initValue;
    }

    public FieldNode() {
        super.setNodeType(NodeType.FIELD);
    }

    @Override
    public String getUniqueIdentifier() {
        return this.simpleName;
    }

    @Override
    public BaseNode findMostSimilarNode(List<? extends BaseNode> nodeList) {
        if(nodeList == null || nodeList.isEmpty()) {
            return null;
        }
        // Only scores strictly above this floor count, and each better score raises it, so the
        // best match wins: scores 0.5, 0.7, 0.65 pick the 0.7 node, and on a tie the earlier node
        // stays.
        double threshold = 0.6;
        BaseNode result = null;
        // Mapped and non-field nodes are dropped first, which makes the cast below hold for each
        // remaining node.
        nodeList = nodeList.stream().filter(node1 -> ((!node1.isMapping()) && node1.getNodeType().equals(NodeType.FIELD))).collect(Collectors.toList());

        for(BaseNode node : nodeList) {
            FieldNode fieldNode = (FieldNode) node;
            double tmp = CosineUtil.cosineSimilarityWithoutTokenize(this.getFullName(),fieldNode.getFullName(),"field");
            if(tmp > threshold) {
                threshold =tmp;
                result =fieldNode;
            }
        }
        return result;
    }

    @Override
    public ChangeStatus compareThenGetChangeStatus(BaseNode baseNode) {
        // For an unmapped field, a differing full name counts as a change to the field itself
        // before lines or body are checked; other node kinds skip this check.
        if(baseNode instanceof FieldNode && !baseNode.isMapping()) {
            if(!CosineUtil.plainBody(((FieldNode) baseNode).getFullName()).equals(CosineUtil.plainBody(getFullName()))) {
                return ChangeStatus.SELF_CHANGE;
            }
        }
        boolean isSameLine = (baseNode.getBeginLine() == getBeginLine() && baseNode.getEndLine() == getEndLine());
        boolean isSameContent = baseNode.getBody().equals(getBody());
        // Same body at other lines is only a move (CHANGE_LINE); a different body is
        // CHANGE_RECORD.
        if (isSameContent && isSameLine) return ChangeStatus.UNCHANGED;
        return isSameContent ? ChangeStatus.CHANGE_LINE : ChangeStatus.CHANGE_RECORD;
    }

    @Override
    public int hashCode() {
        return (this.simpleName + this.simpleType + this.getFilePath()).hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (obj instanceof FieldNode) {
            FieldNode fieldNode = (FieldNode) obj;
            // Since && binds tighter than ||, fields are equal when name, type, path and start
            // line all match, or when they share a root UUID alone.
            return this.simpleName.equals(fieldNode.getSimpleName()) && this.simpleType.equals(fieldNode.getSimpleType())
                    && this.getFilePath().equals(fieldNode.getFilePath()) && this.beginLine == fieldNode.beginLine
                    || this.getRootUuid().equals(fieldNode.getRootUuid());
        }
        return false;
    }

    public boolean isSame(FieldNode fieldNode) {
        if (this == fieldNode) return true;
        if (fieldNode == null) return false;
        // Compares name, modifier and type only, ignoring location.
        return this.simpleName.equals(fieldNode.getSimpleName()) && this.modifier.equals(fieldNode.getModifier())
                && this.simpleType.equals(fieldNode.getSimpleType());
    }

    @Override
    public String toString() {
        return "FieldNode{" + "fullName='" + this.fullName + '\'' + ", filePath='" + this.getFilePath() + '\'' + '}';
    }
}
