/*
 * Models a source file as a tree node, carrying its name, type, package, line counts, cyclomatic
 * complexity and parse result. Two file nodes are equal when they share a file path or a root
 * UUID, and they hash by path. A change between versions is judged from the file name alone.
 */
package cn.edu.allevio.codetracker.scan.domain.projectinfo;

import cn.edu.allevio.codetracker.scan.core.tree.Language;
import cn.edu.allevio.codetracker.scan.domain.NodeType;

import com.alibaba.fastjson.JSONObject;
import lombok.Data;

@Data
public class FileNode extends BaseNode {
    private String name;
    private String fileType;
    private String parentName;
    private String moduleName;
    private String packageName;
    private int ccn;
    private int blankLines;
    private int commentLines;
    private int validCodeLines;
    private int totalLines;
    protected Language language;

    private JSONObject parseResult;
    private String absoluteFilePath;

    @Override
    public String getUniqueIdentifier() {
        return null;
    }

    @Override
    public void setChangeStatus(ChangeStatus changeStatus) {
        super.setChangeStatus(changeStatus);
        // A deleted file contributes no complexity, so its ccn is zeroed whenever DELETE is set.
        if (changeStatus.equals(ChangeStatus.DELETE)) {
            this.setCcn(0);
        }
    }

    @Override
    public ChangeStatus compareThenGetChangeStatus(BaseNode baseNode) {
        // Nodes of another kind, or already mapped ones, are reported as unchanged; only a matched
        // file with a different name gives SELF_CHANGE.
        if (!(baseNode instanceof FileNode) || baseNode.isMapping()) return ChangeStatus.UNCHANGED;
        FileNode pNode = (FileNode) baseNode;
        if (!pNode.getName().equals(this.getName()))
            return ChangeStatus.SELF_CHANGE;
        return ChangeStatus.UNCHANGED;
    }

    public FileNode(String name, String filePath, String fileType) {
        super.setNodeType(NodeType.FILE);
        this.name = name;
        this.filePath = filePath;
        this.fileType = fileType;
    }

    public FileNode() {
        super.setNodeType(NodeType.FILE);
    }

    @Override
    public int hashCode() {
        // A null path hashes to 0, so nodes built without a path can still go into hash
        // collections.
        if (this.getFilePath() == null) {
            return 0;
        }
        return this.getFilePath().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (obj instanceof FileNode) {
            FileNode fileNode = (FileNode) obj;
            return this.getFilePath().equals(fileNode.getFilePath()) || this.getRootUuid().equals(fileNode.getRootUuid());
        }
        return false;
    }

    @Override
    public String toString() {
        return "FileNode{" + "fileName='" + this.name + '\'' + ", filePath='" + this.getFilePath() + '\'' + '}';
    }
}
