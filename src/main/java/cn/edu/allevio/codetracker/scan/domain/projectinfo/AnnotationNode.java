/*
 * Models an annotation found on a method, field or class node within a tree of nodes, carrying its
 * name, source body and the commit where it last changed. Parent lookups go through the inherited
 * direct-parent link, so most methods expect the node to be attached to a parent first. Candidate
 * matching uses cosine similarity of bodies. Equality and hashing rest on the body plus the
 * parent's type and root id. Change detection compares bodies after CosineUtil.plainBody
 * normalisation. A nested builder offers the same construction as the three-argument constructor.
 */
package cn.edu.allevio.codetracker.scan.domain.projectinfo;

import cn.edu.allevio.codetracker.scan.domain.NodeType;
import cn.edu.allevio.codetracker.scan.util.comparison.CosineUtil;

import java.util.List;

public class AnnotationNode extends BaseNode {
    private String name;
    private String body;
    private String lastChangeCommit;

    /**
     * The node type is fixed to ANNOTATION here, and lastChangeCommit stays null.
     */
    public AnnotationNode(String name, String body) {
        super.setNodeType(NodeType.ANNOTATION);
        this.name = name;
        this.body = body;
    }
    public AnnotationNode(String name, String body, String lastChangeCommit) {
        super.setNodeType(NodeType.ANNOTATION);
        this.name = name;
        this.body = body;
        this.lastChangeCommit = lastChangeCommit;
    }

    /**
     * Calls getNodeType on the direct parent, so the node needs an attached parent. Parents other
     * than a method, field or class yield an empty string.
     */
    public String getParentFullName() {
        BaseNode parent = getDirectParent();
        switch (parent.getNodeType()) {
            case METHOD:
                return ((MethodNode) parent).getFullName();
            case FIELD:
                return ((FieldNode) parent).getFullName();
            case CLASS:
                return ((ClassNode) parent).getFullName();
            default:
                return "";
        }
    }

    @Override
    public String getUniqueIdentifier() {
        return this.name;
    }

    @Override
    public BaseNode findMostSimilarNode(List<? extends BaseNode> candidateList) {
        BaseNode candidate = null;
        // only candidates whose body similarity exceeds this value are considered; it rises with each better match
        double threshold = 0.6;
        if (candidateList == null || candidateList.isEmpty()) {
            return null;
        }
        for (BaseNode baseNode : candidateList) {
            if (baseNode instanceof AnnotationNode) {
                if (baseNode.getDirectParent().getRootUuid().equals(getDirectParent().getRootUuid())) {
                    double similarity = CosineUtil.cosineSimilarity(this.getBody(), ((AnnotationNode) baseNode).getBody());
                    if (similarity > threshold) {
                        candidate = baseNode;
                        threshold = similarity;
                    }
                }
            }
        }
        return candidate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (o instanceof AnnotationNode) {
            AnnotationNode annotationNode = (AnnotationNode) o;
            return this.body.equals(annotationNode.getBody())
                    && this.getDirectParent().getNodeType().equals(annotationNode.getDirectParent().getNodeType())
                    && this.getDirectParent().getRootUuid().equals(annotationNode.getDirectParent().getRootUuid());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.body.hashCode();
    }

    @Override
    public String toString() {
        return this.getBody();
    }

    @Override
    public ChangeStatus compareThenGetChangeStatus(BaseNode baseNode) {
        if (!(baseNode instanceof AnnotationNode) || baseNode.isMapping()){
            return ChangeStatus.UNCHANGED;
        }
        AnnotationNode pNode = (AnnotationNode) baseNode;
        if (!CosineUtil.plainBody(pNode.getBody()).equals(CosineUtil.plainBody(this.getBody()))) {
            return ChangeStatus.SELF_CHANGE;
        }
        return ChangeStatus.UNCHANGED;
    }

    public static AnnotationNodeBuilder builder() {
        return new AnnotationNodeBuilder();
    }

    public String getName() {
        return this.name;
    }

    @Override
    public String getBody() {
        return this.body;
    }

    @Override
    public String getLastChangeCommit() {
        return this.lastChangeCommit;
    }

    public void setName(final String name) {
        this.name = name;
    }

    @Override
    public void setBody(final String body) {
        this.body = body;
    }

    @Override
    public void setLastChangeCommit(final String lastChangeCommit) {
        this.lastChangeCommit = lastChangeCommit;
    }

    /**
     * Any field left unset on the builder reaches the node as null.
     */
    public static class AnnotationNodeBuilder {
        private String name;
        private String body;
        private String lastChangeCommit;

        AnnotationNodeBuilder() {
        }

        public AnnotationNodeBuilder name(final String name) {
            this.name = name;
            return this;
        }

        public AnnotationNodeBuilder body(final String body) {
            this.body = body;
            return this;
        }

        public AnnotationNodeBuilder lastChangeCommit(final String lastChangeCommit) {
            this.lastChangeCommit = lastChangeCommit;
            return this;
        }

        public AnnotationNode build() {
            return new AnnotationNode(this.name, this.body, this.lastChangeCommit);
        }

        @Override
        public String toString() {
            return "AnnotationNode.AnnotationNodeBuilder(name=" + this.name + ", body=" + this.body + ", lastChangeCommit=" + this.lastChangeCommit + ")";
        }
    }
}
