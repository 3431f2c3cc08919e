/*
 * Models one import statement as a tree node; its import name alone drives equality, hashing and
 * the unique identifier.
 */
package cn.edu.allevio.codetracker.scan.domain.projectinfo;

import cn.edu.allevio.codetracker.scan.domain.NodeType;
import lombok.Data;

import java.util.Objects;

@Data
public class ImportNode extends BaseNode {
    private String importName;

    public ImportNode(String importName) {
        super.setNodeType(NodeType.IMPORT);
        this.importName = importName;
    }

    public ImportNode() {
        super.setNodeType(NodeType.IMPORT);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.importName);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (o instanceof ImportNode) {
            ImportNode importNode = (ImportNode) o;
            return this.importName.equals(importNode.getImportName());
        }
        return false;
    }

    @Override
    public String getUniqueIdentifier() {
        return this.importName;
    }

    @Override
    public ChangeStatus compareThenGetChangeStatus(BaseNode baseNode) {
        // Imports are never reported as changed: equality goes by name, so an import with a
        // different name is a different node rather than a modified one.
        return ChangeStatus.UNCHANGED;
    }
}
