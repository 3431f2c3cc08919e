/*
 * Models one statement in the node tree and matches it against statements from another scan. A
 * statement's own tokens and text are its body minus the bodies of its child statements. Matching
 * and change grading therefore judge each statement by the code it holds itself.
 * findMostSimilarNode narrows unmapped candidates by parent type, level and token cosine
 * similarity, then by whole-body similarity, and compareThenGetChangeStatus grades a matched pair.
 * Equality and the unique identifier depend on the direct parent, which setDirectParent lifts past
 * an enclosing statement.
 */
package cn.edu.allevio.codetracker.scan.domain.projectinfo;

import cn.edu.allevio.codetracker.scan.domain.NodeType;
import cn.edu.allevio.codetracker.scan.domain.StatementType;
import cn.edu.allevio.codetracker.scan.util.StringHandler;
import cn.edu.allevio.codetracker.scan.util.comparison.CosineUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class StatementNode extends BaseNode {
    private String body;
    private int level;
    private StatementType type;
    private int sequence;
    private String description;
    /**
     * Cached result of getSelfBodyToken; setting it to null makes the next call recompute it.
     */
    private List<Object> selfBodyToken;
    private int isLogic = 1;
    /**
     * Overwritten on each getSelfBody call with the body minus child bodies, before normalization.
     */
    private String selfBody;

    public StatementNode(String body, int begin, int end) {
        super.setNodeType(NodeType.STATEMENT);
        this.body = body;
        setBeginLine(begin);
        setEndLine(end);
    }

    @Override
    public void setDirectParent(BaseNode directParent) {
        // A statement parent is replaced by that statement's own parent, so a nested statement
        // links to the enclosing non-statement node, such as the method. The outer statement's
        // parent must be set first, or null is stored.
        if (directParent instanceof StatementNode) {
            super.setDirectParent(directParent.getDirectParent());
        } else {
            super.setDirectParent(directParent);
        }
    }

    @Override
    public int hashCode() {
        // Hashing uses the body and level, which equals compares as well.
        return (getBody() + getLevel()).hashCode();
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }

        if (o == null) {
            return false;
        }

        if (o instanceof StatementNode) {
            StatementNode statementNode = (StatementNode) o;
            // Needs both bodies non-null, equal levels and equal direct parents; a null direct
            // parent on this node throws NullPointerException.
            return this.getBody() != null && statementNode.getBody() != null && this.getBody().equals(statementNode.getBody())
                    && this.getLevel() == statementNode.getLevel() && this.getDirectParent().equals(statementNode.getDirectParent());
        }

        return false;
    }

    public List<Object> getSelfBodyToken() {
        if (this.selfBodyToken != null) {
            return this.selfBodyToken;
        }

        // Starts from the tokenized body, removes each child statement's tokens with
        // CosineUtil.diff, then splits the result on commas. An empty result becomes a one-element
        // list holding an empty string. The cache is not refreshed if the body or children change
        // later.
        String p = CosineUtil.diffBody(body);
        List<? extends BaseNode> children = super.getChildren().get(NodeType.STATEMENT);
        if (children != null && !children.isEmpty()) {
            for (BaseNode b : children) {
                StatementNode s = (StatementNode) b;
                String subSet = CosineUtil.diffBody(s.getBody());
                p = CosineUtil.diff(p, subSet);
            }
            this.selfBodyToken = Arrays.asList(p.split(","));
            return this.selfBodyToken;
        } else {
            this.selfBodyToken = Arrays.asList(p.split(","));
            return this.selfBodyToken;
        }
    }

    public String getSelfBody() {
        this.selfBody = body;
        List<? extends BaseNode> children = super.getChildren().get(NodeType.STATEMENT);
        if (children != null && !children.isEmpty()) {
            for (BaseNode b : children) {
                StatementNode s = (StatementNode) b;
                // Each child's body text is removed once, matched literally after escaping, before
                // the remainder is normalized with plainBody.
                selfBody = selfBody.replaceFirst(StringHandler.escapeExprSpecialWord(s.getBody()), "");
            }
        }
        return CosineUtil.plainBody(selfBody);
    }

    @Override
    public String getUniqueIdentifier() {
        BaseNode directParent = this.getDirectParent();
        int offset = this.beginLine - directParent.beginLine;
        return offset + ":" + this.body;
    }

    @Override
    public BaseNode findMostSimilarNode(List<? extends BaseNode> nodeList) {
        if (nodeList == null || nodeList.isEmpty()) {
            return null;
        }

        StatementNode result = null;
        double similarity = 0.6;

        List<StatementNode> similarStatementList = new ArrayList<>();

        List<Object> targetTokenList = this.getSelfBodyToken();
        //过滤
        nodeList = nodeList.stream().filter(node ->
                (!node.isMapping() && node.getNodeType().equals(NodeType.STATEMENT))
                        && (node.getDirectParent().getNodeType().equals(this.getDirectParent().getNodeType()))
        ).collect(Collectors.toList());

        //总Token为空则直接遍历Body
        if (targetTokenList.size() == 1 && targetTokenList.get(0).equals("")) {
            // Only an exact body match is returned here; without one, the level and token checks
            // below still run.
            for (BaseNode baseNode : nodeList) {
                if (baseNode.getBody() != null && baseNode.getBody().equals(this.getBody())) {
                    return baseNode;
                }
            }
        }

        for (BaseNode baseNode : nodeList) {
            StatementNode statement = (StatementNode) baseNode;
            // Candidates at a different level are never matched.
            if (statement.getLevel() != this.getLevel()) {
                continue;
            }
            double tmp = CosineUtil.cosineSimilarity(targetTokenList, statement.getSelfBodyToken());
            //Double.valueOf(Double.NaN).equals(tmp) 当targetTokenList为空 而statement.getSelfBodyToken()为空的时候
            if (tmp > similarity || Double.valueOf(Double.NaN).equals(tmp)) {
                similarStatementList.add(statement);
            }
        }

        // A single candidate above the threshold is returned without the body comparison; with
        // none, the loop below is skipped and null is returned.
        if (similarStatementList.size() == 1) {
            return similarStatementList.get(0);
        }

        double totalBody1 = 0;
        double totalBody2 = 0;

        String targetBody = StringHandler.removeComment(this.getBody());

        for (StatementNode statementNode : similarStatementList) {
            String sBody = StringHandler.removeComment(statementNode.getBody());
            double tmp1 = CosineUtil.cosineSimilarity(targetBody, sBody);
            double tmp2 = CosineUtil.cosineSimilarityWithoutTokenize(targetBody, sBody, "statement");

            // A candidate replaces the current best only when both scores are at least as high.
            // For example, after A with 0.8 and 0.7, B with 0.9 and 0.6 is skipped and C with 0.9
            // and 0.75 wins. Equal scores let the later candidate win.
            if (tmp1 >= totalBody1 && tmp2 >= totalBody2) {
                totalBody1 = tmp1;
                totalBody2 = tmp2;
                result = statementNode;
            }
        }

        return result;
    }

    @Override
    public ChangeStatus compareThenGetChangeStatus(BaseNode baseNode) {
        if (baseNode instanceof StatementNode && !baseNode.isMapping()) {
            double equal = 1.0;
            StatementNode pNode = (StatementNode) baseNode;

            // A normalized body difference is SELF_CHANGE only when both the statement's own
            // tokens and its own text differ. Otherwise the change lies in child statements and
            // CHANGE is returned. A NaN similarity fails the < test and also gives CHANGE.
            if (!CosineUtil.plainBody(pNode.getBody()).equals(CosineUtil.plainBody(this.getBody()))) {
                double sim = CosineUtil.cosineSimilarity(pNode.getSelfBodyToken(), this.getSelfBodyToken());
                return sim < equal && !this.getSelfBody().equals(pNode.getSelfBody()) ? ChangeStatus.SELF_CHANGE : ChangeStatus.CHANGE;
            }

            //行数是否改变
            boolean isSameLine = pNode.getBeginLine() == this.getBeginLine() && pNode.getEndLine() == this.getEndLine();
            boolean isSameContent = pNode.getBody().equals(this.getBody());
            //行数、内容是否全部相同
            if (isSameContent && isSameLine) {
                return ChangeStatus.UNCHANGED;
            }

            return isSameContent ? ChangeStatus.CHANGE_LINE : ChangeStatus.CHANGE_RECORD;
        }
        return ChangeStatus.UNCHANGED;
    }

    @Override
    public String toString() {
        return getBody();
    }

    @Override
    public String getBody() {
        return this.body;
    }

    public int getLevel() {
        return this.level;
    }

    public StatementType getType() {
        return this.type;
    }

    public int getSequence() {
        return this.sequence;
    }

    public String getDescription() {
        return this.description;
    }

    public int getIsLogic() {
        return this.isLogic;
    }

    @Override
    public void setBody(final String body) {
        this.body = body;
    }

    public void setLevel(final int level) {
        this.level = level;
    }

    public void setType(final StatementType type) {
        this.type = type;
    }

    public void setSequence(final int sequence) {
        this.sequence = sequence;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public void setSelfBodyToken(final List<Object> selfBodyToken) {
        this.selfBodyToken = selfBodyToken;
    }

    public void setIsLogic(final int isLogic) {
        this.isLogic = isLogic;
    }

    public void setSelfBody(final String selfBody) {
        this.selfBody = selfBody;
    }

    /**
     * Sets the node type only; the body stays null until setBody is called.
     */
    public StatementNode() {
        super.setNodeType(NodeType.STATEMENT);
    }
}
