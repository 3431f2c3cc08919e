package cn.edu.allevio.codetracker.scan.domain.projectinfo;

import cn.edu.allevio.codetracker.scan.domain.NodeType;
import cn.edu.allevio.codetracker.scan.util.comparison.CosineUtil;

import lombok.Getter;
import lombok.Setter;

/**
 * A class. Its name is its identity key within the parent.
 */
@Getter
@Setter
public class ClassNode extends BaseNode {
    private String name;
    /**
     * The class header, e.g. "class A extends B ".
     */
    private String fullName;
    private String modifier;
    private String packageName;

    public ClassNode() {
        super.setNodeType(NodeType.CLASS);
    }

    @Override
    public String getUniqueIdentifier() {
        return this.name;
    }

    @Override
    public ChangeStatus compareThenGetChangeStatus(BaseNode baseNode) {
        // Only unmapped classes are compared: a changed header is SELF_CHANGE, a changed body CHANGE.
        if (!(baseNode instanceof ClassNode) || baseNode.isMapping()) {
            return ChangeStatus.UNCHANGED;
        }
        ClassNode pNode = (ClassNode) baseNode;
        if (!CosineUtil.plainBody(pNode.getFullName()).equals(CosineUtil.plainBody(getFullName()))) {
            return ChangeStatus.SELF_CHANGE;
        }
        if (!CosineUtil.plainBody(pNode.getBody()).equals(CosineUtil.plainBody(getBody()))) {
            return ChangeStatus.CHANGE;
        }
        boolean isSameLine = pNode.getBeginLine() == getBeginLine() && pNode.getEndLine() == getEndLine();
        boolean isSameContent = pNode.getBody().equals(getBody());
        if (isSameContent && isSameLine) {
            return ChangeStatus.UNCHANGED;
        }
        return isSameContent ? ChangeStatus.CHANGE_LINE : ChangeStatus.CHANGE_RECORD;
    }

    @Override
    public int hashCode() {
        return (this.name + this.getFilePath()).hashCode();
    }

    /**
     * Two classes are equal when they have the same name in the same file, or the same root uuid.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof ClassNode)) return false;
        ClassNode classNode = (ClassNode) obj;
        return this.name != null && this.name.equals(classNode.getName()) && this.getFilePath() != null
                && this.getFilePath().equals(classNode.getFilePath())
                || this.getRootUuid() != null && this.getRootUuid().equals(classNode.getRootUuid());
    }

    @Override
    public String toString() {
        return "ClassNode{" + "name='" + this.name + '\'' + ", filePath='" + this.getFilePath() + '\'' + '}';
    }
}
