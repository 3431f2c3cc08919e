package cn.edu.allevio.codetracker.scan.domain.projectinfo.cppSpecificNode;

import cn.edu.allevio.codetracker.scan.domain.NodeType;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.AnnotationNode;

/**
 * A C++ namespace block. Name, body and their comparison come from AnnotationNode.
 */
public class NamespaceNode extends AnnotationNode {

    public NamespaceNode() {
        super(null, null);
        super.setNodeType(NodeType.NAMESPACE);
    }
}
