/*
 * Turns one C++ source file into a FileNode tree using results from an external parser reached
 * through CodeTrackerRestInterfaceManager. The path constructor reads the source text, parseFile
 * sets the path fields, and parse creates the FileNode, asks the service to parse the file under
 * its stem name, fetches the JSON result and hands it to parseJson. parseJson copies line counts,
 * then recurses over each ChildrenNode array. generateNodeFactory picks each JSON node's kind with
 * getNodeLevel, builds a namespace, class, method, field or statement node whose body is sliced
 * from the source by character positions, and attaches it to its parent. The isParentForStmt flag
 * carries state between calls during this walk.
 */
package cn.edu.allevio.codetracker.scan.core.tree.parser;

import cn.edu.allevio.codetracker.scan.component.ApplicationContextGetBeanHelper;
import cn.edu.allevio.codetracker.scan.component.CodeTrackerRestInterfaceManager;
import cn.edu.allevio.codetracker.scan.core.tree.Language;
import cn.edu.allevio.codetracker.scan.domain.NodeType;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.BaseNode;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.ClassNode;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.FieldNode;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.FileNode;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.MethodNode;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.StatementNode;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.cppSpecificNode.NamespaceNode;
import cn.edu.allevio.codetracker.scan.util.FileHandler;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * parse .cpp file to generate fileNode
 *
 */
@Component
public class CppFileParser extends AbstractFileParser {

    private static final Logger log = LoggerFactory.getLogger(CppFileParser.class);

    /**
     * Clang AST kinds that always become method nodes, whatever their parent. classTypes below
     * does the same for class nodes. ClassTemplateDecl is in neither list because
     * generateNodeFactory unwraps it.
     */
    private final List<String> methodTypes = Arrays.asList(
            "CXXMethodDecl", "CXXConstructorDecl", "CXXDestructorDecl", "CXXConversionDecl", "FunctionDecl", "FunctionTemplateDecl");
    // also need to consider CXXConstrctExpr.
    private final List<String> classTypes = Arrays.asList(
            "CXXRecordDecl", "RecordDecl", "ClassTemplatePartialSpecializationDecl");

    /**
     * A ForStmt sets it and the next CompoundStmt, or the end of the ForStmt, clears it. While it
     * is set, non-ForStmt children of statements, methods and fields produce no node.
     */
    private boolean isParentForStmt;
    
    static String executionPath;
    static String repositoryPath;
    static String resultHome;

    private String name;
    private String sourceString;

    private CodeTrackerRestInterfaceManager codeTrackerRestInterfaceManager;

    /**
     * Reads the whole file up front so getContent can slice node bodies out of sourceString by
     * position.
     */
    public CppFileParser(String filePath) {
        this.sourceString = FileHandler.readFileToStringByChar(filePath);
    }

    public static void setExecutionPath(String path) {
        executionPath = path;
    }

    /**
     * repositoryPath is static and shared by every instance; it must be set before invoke, which
     * strips it from repoPathUnix.
     */
    public static void setRepositoryPath(String repositoryPath) {
        CppFileParser.repositoryPath = repositoryPath;
    }

    public static void setResultHome(String home) {
        resultHome = home;
    }

    /**
     * The prefix is repoPathUnix with repositoryPath and one separator removed, e.g.
     * /data/repos/p1 under /data/repos gives p1. This requires repoPathUnix to be longer than
     * repositoryPath. Returns the service's success flag.
     */
    public boolean invoke() {
        String prefix = repoPathUnix.substring(repositoryPath.length() + 1);
        return codeTrackerRestInterfaceManager.invokeCppParser(prefix, relativeFilePath, name);
    }

    @Override
    public void parse(String filePath, String repoPath) {
        // Fetched from the Spring context here because nothing injects this field.
        codeTrackerRestInterfaceManager = ApplicationContextGetBeanHelper.getBean(CodeTrackerRestInterfaceManager.class);
        log.info("start to scan {}\n", relativeFilePath);

        // The stem ends at the first dot, so a.b.cpp gives a, and the file name must contain a
        // dot. The stem keys both the parse request and the later result lookup.
        name = fileName.substring(0, fileName.indexOf('.'));

        // The FileNode and its body are set before the external parse. A failed invoke or a
        // missing result therefore still leaves parseFile returning a FileNode, just without
        // children or line counts.
        fileNode = new FileNode(fileName, relativeFilePath, Language.CPP.getName());
        fileNode.setAbsoluteFilePath(repoPathUnix + "/" + relativeFilePath);
        fileNode.setBody(sourceString);
        if (!invoke()) {
            log.error("parse error : {}", filePath);
            return ;
        }

        JSONObject cppParseResult = codeTrackerRestInterfaceManager.getCppParseResult(name);

        if (cppParseResult == null) {
            log.error("read error : {}\n", filePath);
            return ;
        }

        parseJson(cppParseResult);

    }

    /**
     * fill the fileNode
     * @param rawResult
     */
    public void parseJson(JSONObject rawResult) {
        // All four counts must be present, since each is unboxed into an int.
        int validCodeLines = rawResult.getInteger("validCodeLines");
        int commentLines = rawResult.getInteger("commentLines");
        int blankLines = rawResult.getInteger("blankLines");
        int totalLines = rawResult.getInteger("totalLines");

        fileNode.setCommentLines(commentLines);
        fileNode.setBlankLines(blankLines);
        fileNode.setTotalLines(totalLines);
        fileNode.setValidCodeLines(validCodeLines);

        JSONArray nodes = rawResult.getJSONArray("ChildrenNode");
        List<JSONObject> jsonList = nodes.toJavaList(JSONObject.class);

        jsonList.forEach(node -> parseJson(node, fileNode));
    }

    /**
     * parse the cpp parse result to tree node
     * @param raw raw JSONData
     * @param parent parent node
     */
    public void parseJson(JSONObject raw, BaseNode parent) {
        // A null result drops the JSON node together with its whole subtree, because its children
        // are then never visited.
        BaseNode newNode = generateNodeFactory(raw, parent);
        if (newNode == null) return;
        JSONArray nodes = raw.getJSONArray("ChildrenNode");
        List<JSONObject> jsonList = nodes.toJavaList(JSONObject.class);
        jsonList.forEach(node -> parseJson(node, newNode));
        // Clearing the flag after the children are done stops it from suppressing later siblings
        // of the loop, e.g. statements that follow a for loop whose body was not a CompoundStmt.
        if ("ForStmt".equals(raw.getString("type"))) {
            isParentForStmt = false;
        }
    }

    /**
     * generate all available node
     */
    private BaseNode generateNodeFactory(JSONObject raw, BaseNode parent) {
        if (raw == null) {
            return null;
        }

        String type = raw.getString("type");

        // Template wrappers produce no node of their own. Their children are attached to the
        // current parent, so a templated class appears where a plain class would.
        if ("ClassTemplateDecl".equals(type)) {
            JSONArray nodes = raw.getJSONArray("ChildrenNode");
            List<JSONObject> jsonList = nodes.toJavaList(JSONObject.class);
            jsonList.forEach(node -> parseJson(node, parent));
            return null;
        }

        // check if cpp parse error
        if (checkIfParseError(raw)) {
            return null;
        }

        NodeType level = getNodeLevel(type, parent);
        if (level == null) {
            return null;
        }

        BaseNode node = null;

        // Only these five kinds are built; getNodeLevel returns nothing else besides null.
        switch (level) {
            case METHOD:
                node = generateMethodNode(raw, parent);
                break;
            case CLASS:
                node = generateClassNode(raw, parent);
                break;
            case STATEMENT:
                node = generateStatementNode(raw, parent);
                break;
            case FIELD:
                node = generateFieldNode(raw, parent);
                break;
            case NAMESPACE:
                node = generateNamespaceNode(raw, parent);
                break;
        }
        if (node != null) {
            node.setFilePath(relativeFilePath);
            parent.putIntoChildren(node);
        }
        return node;
    }

    // generate NamespaceNode
    private NamespaceNode generateNamespaceNode(JSONObject raw, BaseNode parent) {
        NamespaceNode node = new NamespaceNode();

        setNodeBasicProperty(raw, node);

        String identifier = raw.getString("identifier");

        node.setName(identifier);
        String content = getContent(node.getBeginPosition(), node.getEndPosition());
        if (content == null) {
            System.out.println(relativeFilePath +
                    "end position fetch error at line : " + node.getBeginPosition() +
                    ", totalLength is " + sourceString.length());
        } else {
            node.setBody(content);
        }

        // The direct parent must be set before getTrackerParent, which walks the directParent
        // chain upward; the other generators keep the same order.
        node.setDirectParent(parent);
        node.setTrackerParent(getTrackerParent(node));
        node.setFilePath(relativeFilePath);

        return node;
    }

    // generate ClassNode
    private ClassNode generateClassNode(JSONObject raw, BaseNode parent) {
        ClassNode node = new ClassNode();

        setNodeBasicProperty(raw, node);

        String identifier = raw.getString("identifier");
        JSONObject classAttributes = raw.getJSONObject("otherAttributes");

        String modifier = "";

        // Without attributes the class keeps an empty modifier. Its name and full name are both
        // the bare identifier.
        if (classAttributes != null && !classAttributes.isEmpty()) {
            modifier = classAttributes.getString("modifier");
        }

        node.setModifier(modifier);
        node.setName(identifier);
        node.setFullName(identifier);

        String content = getContent(node.getBeginPosition(), node.getEndPosition());
        if (content == null) {
            System.out.println(relativeFilePath +
                    "end position fetch error at line : " + node.getBeginPosition() +
                    ", totalLength is " + sourceString.length());
        } else {
            node.setBody(content);
        }

        node.setDirectParent(parent);
        node.setTrackerParent(getTrackerParent(node));
        node.setFilePath(relativeFilePath);

        return node;
    }

    // generate FieldNode
    private FieldNode generateFieldNode(JSONObject raw, BaseNode parent) {
        FieldNode node = new FieldNode();

        setNodeBasicProperty(raw, node);

        String simpleName = raw.getString("identifier");
        JSONObject fieldAttributes = raw.getJSONObject("otherAttributes");

        // When attributes are missing, modifier stays public and there is no parent class.
        // modifier and parentName keep these defaults when their keys are absent, while initValue
        // and type take the raw lookups.
        String modifier = "public";
        String initValue = "";
        String simpleType = "";
        String parentClass = "";

        if (fieldAttributes != null && !fieldAttributes.isEmpty()) {
            if (fieldAttributes.getString("modifier") != null) {
                modifier = fieldAttributes.getString("modifier");
            }
            if (fieldAttributes.getString("parentName") != null) {
                parentClass = fieldAttributes.getString("parentName");
            }
            initValue = fieldAttributes.getString("initValue");
            simpleType = fieldAttributes.getString("type");
        }

        node.setModifier(modifier);
        node.setSimpleName(simpleName);
        node.setSimpleType(simpleType);
        // trim removes the leading space left when the modifier is empty, e.g. an empty modifier
        // gives " int x" before trimming.
        node.setFullName(getFieldFullName(modifier, parentClass, initValue, simpleName, simpleType).trim());

        String content = getContent(node.getBeginPosition(), node.getEndPosition());
        if (content == null) {
            System.out.println(relativeFilePath +
                    "end position fetch error at line : " + node.getBeginPosition() +
                    ", totalLength is " + sourceString.length());
        } else {
            node.setBody(content);
        }

        node.setDirectParent(parent);
        node.setTrackerParent(getTrackerParent(node));
        node.setFilePath(relativeFilePath);

        return node;
    }

    // generate StatementNode
    private StatementNode generateStatementNode(JSONObject raw, BaseNode parent) {
        String type = raw.getString("type");
        StatementNode node = new StatementNode();

        setNodeBasicProperty(raw, node);

        String content = getContent(node.getBeginPosition(), node.getEndPosition());
        if (content == null) {
            System.out.println(relativeFilePath +
                    "end position fetch error at line : " + node.getBeginPosition() +
                    ", totalLength is " + sourceString.length());
        } else {
            // For example, an extracted "i+" becomes "i++".
            if ("UnaryOperator".equals(type)) {
                // if UnaryOperator missing last char , add the last char
                content += content.charAt(content.length() - 1);
            }
            node.setBody(content);
        }

        node.setDirectParent(parent);
        node.setTrackerParent(getTrackerParent(node));
        node.setFilePath(relativeFilePath);

        return node;
    }

    // generate MethodNode
    private MethodNode generateMethodNode(JSONObject raw, BaseNode parent) {
        MethodNode node = new MethodNode();

        String identifier = raw.getString("identifier");

        setNodeBasicProperty(raw, node);

        String returnType = "";
        String modifier = "";

        // Parameters default to an empty list, so a method without attributes gets a signature
        // like f().
        List<JSONObject> params = new ArrayList<>();

        JSONObject methodAttributes = raw.getJSONObject("otherAttributes");
        if (methodAttributes != null && !methodAttributes.isEmpty()) {
            returnType = methodAttributes.getString("returnType");
            modifier = methodAttributes.getString("modifier");
            // _Bool is normalized to bool, so the full name and primitive type show bool.
            if ("_Bool".equals(returnType)) returnType = "bool";

            if (!(methodAttributes.getJSONArray("parameters") == null)) {
                params = methodAttributes.getJSONArray("parameters").toJavaList(JSONObject.class);
            }
        }

        String fullName = getMethodFullName(modifier, returnType, identifier, params);
        String signature = getMethodSignature(identifier, params);

        node.setDirectParent(parent);
        node.setTrackerParent(getTrackerParent(node));
        node.setModifier(modifier);

        String content = getContent(node.getBeginPosition(), node.getEndPosition());
        if (content == null) {
            System.out.println(relativeFilePath +
                    "end position fetch error at line : " + node.getBeginPosition() +
                    ", totalLength is " + sourceString.length());
        } else {
            node.setContent(content);
        }
        node.setContent(content);
        node.setBody(content);
        node.calSimHash(content);
        node.setPrimitiveType(returnType);
        node.setSignature(signature);
        node.setFullName(fullName.trim());
        node.setFilePath(relativeFilePath);
        return node;
    }

    // generate fullName of node Field
    private String getFieldFullName(String modifier, String parentClassName, String initValue, String name, String type) {
        // Joins modifier, type, an optional Class:: qualifier, the name and an optional
        // initializer, e.g. private, int, Foo, x and 0 give private int Foo::x = 0.
        StringBuilder sb = new StringBuilder();
        sb.append(modifier).append(" ");
        sb.append(type).append(" ");
        if (!"".equals(parentClassName)) {
            sb.append(parentClassName).append("::");
        }
        sb.append(name);
        if (!"".equals(initValue)) {
            sb.append(" = ").append(initValue);
        }
        return sb.toString();
    }

    // generate signature of method
    private String getMethodSignature(String identifier, List<JSONObject> params) {
        // Only parameter types are kept, joined by commas without spaces, e.g. f with int and
        // double gives f(int,double). Parameter names do not affect the signature.
        StringBuilder sb = new StringBuilder();

        sb.append(identifier).append("(");

        int paramNum = params.size();

        for (int i = 0; i < paramNum; i++) {
            JSONObject param = params.get(i);
            sb.append(param.getString("type"));
            if (i != paramNum - 1) {
                sb.append(",");
            }
        }

        sb.append(")");

        return sb.toString();
    }

    // generate FullName of Method
    private String getMethodFullName(String modifier, String returnType, String identifier, List<JSONObject> params) {
        // Example: modifier public, return type int, identifier f and parameters int a and double
        // b give public int f(int a, double b). An empty return type adds nothing before the
        // identifier.
        StringBuilder sb = new StringBuilder();
        if (modifier != null && !"".equals(modifier)) {
            sb.append(modifier).append(" ");
        }
        if (!"".equals(returnType)) {
            // e.g. bool& something::method(bool& param)
            sb.append(returnType);
            if (!returnType.endsWith("&")) {
                sb.append(" ");
            }
        }

        sb.append(identifier);
        sb.append("(");

        int paramNum = params.size();

        for (int i = 0; i < paramNum; i++) {
            JSONObject param = params.get(i);
            String type = param.getString("type");
            sb.append(type);
            if (!type.endsWith("&")) {
                sb.append(" ");
            }
            sb.append(param.getString("name"));
            if (i != paramNum - 1) {
                sb.append(", ");
            }
        }

        sb.append(")");

        return sb.toString();
    }

    // get node type
    private NodeType getNodeLevel(String type, BaseNode parent) {

        // skip using directives, access specifiers and template type parameters
        if ("UsingDirectiveDecl".equals(type) || "AccessSpecDecl".equals(type) || "TemplateTypeParmDecl".equals(type)) {
            return null;
        }

        // Checks run in a fixed order. Namespace, method and class kinds win regardless of parent.
        // Any other kind directly under a file or class becomes a field. Under a statement, method
        // or field it becomes a statement unless filtered out below. Under any other parent it
        // yields null.
        if ("NamespaceDecl".equals(type)) {
            return NodeType.NAMESPACE;
        }

        if (methodTypes.contains(type)) {
            return NodeType.METHOD;
        }

        if (classTypes.contains(type)) {
            return NodeType.CLASS;
        }

        if ((parent instanceof FileNode) || parent instanceof ClassNode) {
            return NodeType.FIELD;
        }

        // Trace for a for loop in a method body: ForStmt becomes a statement and sets the flag,
        // and its children before the CompoundStmt body yield null. The CompoundStmt then clears
        // the flag and becomes a statement, so the statements inside it are kept.
        if ((parent instanceof StatementNode) || (parent instanceof MethodNode) || (parent instanceof FieldNode)) {
            if ("ForStmt".equals(type)) {
                isParentForStmt = true;
                return NodeType.STATEMENT;
            }
            if ("CompoundStmt".equals(type)) {
                isParentForStmt = false;
            }
            // BinaryOperator and VarDecl never become statement nodes at this depth, whether or
            // not the flag is set.
            if (isParentForStmt || "BinaryOperator".equals(type) || "VarDecl".equals(type)) {
                return null;
            } else {
                return NodeType.STATEMENT;
            }
        }
        return null;
    }

    // set raw Node basic property
    private void setNodeBasicProperty(JSONObject raw, BaseNode node) {
        // startLine and endLine are required. Missing columns become -1 and missing positions
        // become 0.
        int startLine = raw.getInteger("startLine");
        int endLine = raw.getInteger("endLine");

        int beginColumn = -1;
        int endColumn = -1;
        int beginPosition = 0;
        int endPosition = 0;

        if (raw.getInteger("startColumn") != null) {
            beginColumn = raw.getInteger("startColumn");
        }
        if (raw.getInteger("endColumn") != null) {
            endColumn = raw.getInteger("endColumn");
        }
        if (raw.getInteger("beginPosition") != null) {
            beginPosition = raw.getInteger("beginPosition");
        }
        if (raw.getInteger("endPosition") != null) {
            endPosition = raw.getInteger("endPosition");
        }

        node.setBeginLine(startLine);
        node.setEndLine(endLine);
        node.setBeginColumn(beginColumn);
        node.setEndColumn(endColumn);
        node.setBeginPosition(beginPosition);
        node.setEndPosition(endPosition);
    }

    // check if AST parse error
    private boolean checkIfParseError(JSONObject raw) {
        // A startLine of -1 marks a node the external parser failed on; generateNodeFactory then
        // drops it with its subtree.
        int startLine = raw.getInteger("startLine");
        return startLine == -1;
    }

    // walk up to the ancestor whose direct parent is the file node
    private BaseNode getTrackerParent(BaseNode node) {
        // Returns the ancestor just below the FileNode, or the node itself when its parent is the
        // file. For example, a statement in a method in a top-level class yields that class. The
        // chain must reach a FileNode.
        BaseNode nodePointer = node;

        while (!(nodePointer.getDirectParent() instanceof FileNode))
            nodePointer = nodePointer.getDirectParent();

        return nodePointer;
    }

    // get raw content of node
    private String getContent(int beginPosition, int endPosition)  {
        // Positions are 1-based and inclusive, so (3, 7) yields characters 3 to 7 via substring(2,
        // 7). Returns null when end is past the source length, or begin exceeds end.
        if (endPosition > sourceString.length() || beginPosition > endPosition) {
            return null;
        }
        return sourceString.substring(beginPosition - 1, endPosition);
    }

    /**
     * Prepares the two fields parseJson reads, fileNode and relativeFilePath, without parseFile's
     * path checks or the external parse.
     */
    public void setFileNode(String fileName, String relativeFilePath) {
        this.relativeFilePath = relativeFilePath;
        fileNode = new FileNode(fileName, relativeFilePath, Language.CPP.getName());
    }

    /**
     * Spring uses this no-argument constructor for the component bean; it reads no source text.
     */
    public CppFileParser() {
    }
}
