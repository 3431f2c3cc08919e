/*
 * Turns a JavaScript file into a tree of file, import, class, method, field and statement nodes.
 * It runs `node` on the configured Babel script to get a JSON AST, then reads the file's text into
 * `sourceString`. `parseJson` walks the AST recursively: `getNodeLevel` picks a node kind from the
 * AST type and the current parent, and the matching `generate*Node` method builds the node and
 * attaches it to that parent. Node text, names and signatures are cut from `sourceString` using
 * the AST's start/end offsets, so the source must be loaded before the walk. `setBabelPath` must
 * be called before `parse`.
 */
package cn.edu.allevio.codetracker.scan.core.tree.parser;

import cn.edu.allevio.codetracker.scan.constants.PublicConstants;
import cn.edu.allevio.codetracker.scan.core.tree.Language;
import cn.edu.allevio.codetracker.scan.domain.NodeType;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.BaseNode;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.ClassNode;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.FieldNode;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.FileNode;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.ImportNode;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.MethodNode;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.StatementNode;
import cn.edu.allevio.codetracker.scan.util.FileHandler;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * @description: js file parser which parse by `babel`
 */
public class JsFileParser extends AbstractFileParser implements AstDataExtractor {

    private static final Logger log = LogManager.getLogger();
    /**
     * Path of the Babel script passed to `node`; it is static, so `setBabelPath` sets it for every
     * instance.
     */
    static String BABEL;
    /**
     * Full text of the file being parsed; every substring taken by the node builders indexes into
     * it.
     */
    private String sourceString;

    public static void setBabelPath(String path) {
        BABEL = path;
    }


    /**
     * When the script cannot be started, the method returns early and the file node has no parse
     * result or children.
     */
    @Override
    public void parse(String filePath, String repoPath) {
        fileNode = new FileNode(fileName, filePath, Language.JS.getName());
        // The file node's direct parent is a minimal node of type PACKAGE that shares its root
        // uuid; its identifier and change-status methods return null.
        BaseNode parent = new BaseNode() {
            @Override
            public String getUniqueIdentifier() {
                return null;
            }

            @Override
            public ChangeStatus compareThenGetChangeStatus(BaseNode baseNode) {
                return null;
            }
        };
        parent.setNodeType(NodeType.PACKAGE);
        parent.setRootUuid(fileNode.getRootUuid());
        fileNode.setDirectParent(parent);

        try (BufferedReader reader = getJsParseResult(filePath)) {
            if (reader == null) {
                return;
            }
            StringBuilder result = new StringBuilder();
            String line;
            // Lines are joined without separators; this is harmless for JSON because its line
            // breaks are only whitespace.
            while ((line = reader.readLine()) != null) {
                result.append(line);
            }
            // Loaded before the walk because the node builders take substrings of this text at the
            // AST offsets.
            sourceString = FileHandler.readFileToStringByChar(filePath);
            JSONObject jsonResult = JSONObject.parseObject(result.toString());
            // 使用 FileNode 存放解析得到的 AST
            fileNode.setParseResult(jsonResult);

            // A null parent makes `getNodeLevel` return FILE, so the AST root becomes `fileNode`
            // and its body entries are parsed with `fileNode` as their parent.
            parseJson(jsonResult, null);
        } catch (IOException e) {
            log.error("parse error: {} {}", repoPath, filePath);
            e.printStackTrace();
        }
    }

    /**
     * @param path js 文件路径
     * @return BufferedReader
     */
    public BufferedReader getJsParseResult(String path) {
        // Runs `node <BABEL> <path>` and returns a reader on the process's standard output, which
        // is expected to hold the AST as JSON.
        String[] command = {"node", BABEL, path};
        Process pr = null;
        InputStream in = null;
        try {
            pr = Runtime.getRuntime().exec(command);
            in = pr.getInputStream();
            return new BufferedReader(new InputStreamReader(in, PublicConstants.CHARSET_NAME));
        } catch (IOException e) {
            e.printStackTrace();
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if (pr != null) {
                pr.destroy();
            }
            return null;
        }
    }

    /**
     * Parses one AST object, or the children it groups, as children of `parent`, then recurses
     * into each new node's nested code.
     */
    private void parseJson(JSONObject jsonObject, BaseNode parent) {
        if (jsonObject == null) {
            return;
        }
        jsonObject = peelJson(jsonObject);
        if (jsonObject == null) {
            return;
        }

        // Chooses the entries to process: a BlockStatement yields its `body` entries, a node with
        // an `expressions` array (a comma sequence) yields those expressions, and any other node
        // yields itself.
        List<JSONObject> jsonList = jsonObject.getString("type").equals("BlockStatement") ? jsonObject.getJSONArray("body").toJavaList(JSONObject.class) : new ArrayList<>();

        if (jsonList.isEmpty() && jsonObject.getJSONArray("expressions") != null) {
            jsonList.addAll(jsonObject.getJSONArray("expressions").toJavaList(JSONObject.class));
        }

        if (jsonList.isEmpty() && !jsonObject.getString("type").equals("BlockStatement")) {
            jsonList.add(jsonObject);
        }

        if (jsonList.isEmpty()) {
            return;
        }

        jsonList.forEach(object -> {

            // A null node means the entry maps to no kind, or is a field whose children were
            // already handled by `generateFieldNodes`, so its subtree is skipped here.
            BaseNode node = generateNode(object, parent);

            if (node == null) {
                return;
            }

            // The nested code is found by trying several locations in order and keeping the first
            // one present: `body`, `value.body` (class methods), `consequent` (if branches), an
            // `argument` that is a JSX element (e.g. `return <div/>`), then JSX `children`.
            Object bodyObject = object.get("body");
            if (bodyObject == null && object.get("value") instanceof JSONObject) {
                bodyObject = object.getJSONObject("value").get("body");
            }

            if (bodyObject == null && object.get("consequent") instanceof JSONObject) {
                bodyObject = object.getJSONObject("consequent");
            }

            if (bodyObject == null && object.get("argument") instanceof JSONObject) {
                JSONObject temp = peelJson(object.getJSONObject("argument"));
                bodyObject = temp.getString("type").equals("JSXElement") ? temp : null;
            }

            if (bodyObject == null && object.get("children") instanceof JSONArray) {
                bodyObject = object.getJSONArray("children");
            }

            if (bodyObject instanceof JSONArray) {
                List<JSONObject> bodyList = ((JSONArray) bodyObject).toJavaList(JSONObject.class);
                bodyList.forEach(o -> parseJson(o, node));
            }

            // A ClassBody is unwrapped so that each member becomes a direct child of the class
            // node; any other object is parsed as a single child.
            if (bodyObject instanceof JSONObject) {
                JSONObject bodyJsonObject = (JSONObject) bodyObject;
                if (bodyJsonObject.getString("type").equals("ClassBody")) {
                    List<JSONObject> bodyList = bodyJsonObject.getJSONArray("body").toJavaList(JSONObject.class);
                    bodyList.forEach(o -> parseJson(o, node));
                } else {
                    parseJson(bodyJsonObject, node);
                }
            }

            // The else branch of an if statement is parsed with the same parent as its
            // `consequent`.
            if (object.get("alternate") != null) {
                parseJson(object.getJSONObject("alternate"), node);
            }

        });
    }


    /**
     * Unwraps one level of `declaration` (export statements) or `expression` (expression
     * statements) and copies the outer start/end onto the inner node. The node's text then covers
     * the whole statement, including `export ` or a trailing semicolon. The AST object is changed
     * in place.
     */
    private JSONObject peelJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        // 展开 declaration / expression，并沿用外层节点的起止位置
        Object declaration = jsonObject.get("declaration");
        if (declaration instanceof JSONObject) {
            jsonObject.getJSONObject("declaration").put("start", jsonObject.getInteger("start"));
            jsonObject.getJSONObject("declaration").put("end", jsonObject.get("end"));
            return jsonObject.getJSONObject("declaration");
        }
        Object expression = jsonObject.get("expression");
        if (expression instanceof JSONObject) {
            jsonObject.getJSONObject("expression").put("start", jsonObject.getInteger("start"));
            jsonObject.getJSONObject("expression").put("end", jsonObject.getInteger("end"));
            return jsonObject.getJSONObject("expression");
        }

        return jsonObject;
    }

    /**
     * 根据 json 对象创建对应的 node 并维护与 parent 关系
     *
     * @param jsonObject 封装子树的json对象
     * @param parent     子树的父亲node
     * @return 新创建的 node
     */
    private BaseNode generateNode(JSONObject jsonObject, BaseNode parent) {
        if (jsonObject == null) {
            return null;
        }
        // A PropertyDefinition in a class, file or method is classified by the type of its value.
        // For example, `handle = () => {}` has the value type ArrowFunctionExpression and, in a
        // class, becomes a method.
        boolean beSpecialProperty = "PropertyDefinition".equals(jsonObject.getString("type")) && (parent instanceof ClassNode || parent instanceof FileNode || parent instanceof MethodNode);
        NodeType level = getNodeLevel(beSpecialProperty && jsonObject.getJSONObject("value") != null ? jsonObject.getJSONObject("value").getString("type") : jsonObject.getString("type"), parent);
        if (level == null) {
            return null;
        }
        BaseNode node = null;
        switch (level) {
            case FILE:
                node = fileNode;
                break;
            case CLASS:
                node = generateClassNode(jsonObject, parent);
                break;
            // Fields are attached to the parent here, and null is returned for them, so that
            // `parseJson` does not recurse into them a second time.
            case FIELD:
                List<BaseNode> nodes = generateFieldNodes(jsonObject, parent);
                nodes.stream().filter(Objects::nonNull).forEach(n -> n.setFilePath(relativeFilePath));
                if (parent != null && !nodes.isEmpty()) {
                    parent.putIntoChildren(nodes.stream().filter(Objects::nonNull).collect(Collectors.toList()));
                }
                break;
            case METHOD:
                node = generateMethodNode(jsonObject, parent);
                break;
            case STATEMENT:
                node = generateStatementNode(jsonObject, parent);
                break;
            case IMPORT:
                node = generateImportNode(jsonObject, parent);
                break;
            default:
        }
        if (node != null) {
            node.setFilePath(relativeFilePath);
        }
        // The root file node has a null parent and is never added as a child.
        if (node != null && parent != null) {
            parent.putIntoChildren(node);
        }
        return node;
    }

    /**
     * Builds a statement node whose body is the exact source text; blank text or a missing parent
     * yields null, and nothing is attached.
     */
    private StatementNode generateStatementNode(JSONObject o, BaseNode parent) {
        StatementNode node = new StatementNode();
        setBeginAndEndFromLoc(node, o);
        node.setBody(sourceString.substring(node.getBeginPosition(), node.getEndPosition()));

        if (parent == null || node.getBody() == null || StringUtils.trim(node.getBody()).length() == 0) {
            return null;
        }

        // Children are grouped by node type; the sequence is counted before the new node is
        // attached, so the first statement under a parent gets 1.
        List<BaseNode> siblings = Optional.ofNullable(parent.getChildren().get(NodeType.STATEMENT)).orElse(new ArrayList<>());
        if (parent instanceof FileNode || parent instanceof MethodNode || parent instanceof FieldNode) {
            node.setLevel(parent.getNodeType().getLevel() + 1);
            node.setDirectParent(parent);
        } else if (parent instanceof StatementNode) {
            StatementNode parentStat = (StatementNode) parent;
            node.setLevel(parentStat.getLevel() + 1);
            node.setDirectParent(parent.getDirectParent());
        } else {
            log.warn("unexpected statement type : {}", o);
        }
        node.setSequence(siblings.size() + 1);
        node.setFilePath(relativeFilePath);
        return node;

    }

    /**
     * Builds a method whose signature is its name followed by comma-joined parameters. For
     * example, `function add(a, {b}, c = 1)` gives `add(a,{b},c = 1)`, and an unnamed function
     * gives `function(...)`.
     */
    private MethodNode generateMethodNode(JSONObject jsonObject, BaseNode parent) {
        MethodNode node = new MethodNode();
        setBeginAndEndFromLoc(node, jsonObject);
        JSONObject identifier = jsonObject.getJSONObject("id");
        identifier = identifier == null ? jsonObject.getJSONObject("key") : identifier;
        List<JSONObject> params = null;
        StringBuilder paramString = new StringBuilder();

        // Parameters are read from `value.params` when present (method definitions), otherwise
        // from `params`.
        boolean hasParams = jsonObject.getJSONObject("value") != null && jsonObject.getJSONObject("value").getJSONArray("params") != null;
        if (hasParams) {
            params = jsonObject.getJSONObject("value").getJSONArray("params").toJavaList(JSONObject.class);
        } else {
            params = jsonObject.getJSONArray("params") != null ? jsonObject.getJSONArray("params").toJavaList(JSONObject.class) : params;
        }
        // When neither location holds a params array, the node is returned with only its positions
        // set.
        if (params == null) {
            return node;
        }

        List<JSONObject> finalParams = params;
        // A parameter without a name, such as `{ a, b }` or `c = 1`, is given by its text.
        params.forEach(p -> paramString.append(p.getString("name") != null ? p.getString("name") : sourceString.substring(p.getInteger("start"), p.getInteger("end"))).append(finalParams.indexOf(p) == finalParams.size() - 1 ? "" : ","));
        String methodName;
        if (identifier != null) {
            methodName = identifier.getString("name") + "(" + paramString.toString() + ")";
        } else {
            methodName = "function(" + paramString.toString() + ")";
        }
        node.setSignature(methodName);
        node.setFullName(methodName);
        node.setDirectParent(parent);
        node.setContent(sourceString.substring(node.getBeginPosition(), node.getEndPosition()));
        node.setFilePath(relativeFilePath);
        return node;
    }

    /**
     * Builds one field node per declared variable, object property or class property, and parses
     * each one's initializer, or the item itself, with the field as its parent.
     */
    private List<BaseNode> generateFieldNodes(JSONObject jsonObject, BaseNode parent) {
        List<BaseNode> nodes = new ArrayList<>(4);

        // The items come from `declarations` (e.g. `let a = 1, b = 2`), otherwise from
        // `value.properties` (an object literal value), otherwise from the object itself when it
        // has a `value`.
        JSONArray jsonArray = jsonObject.getJSONArray("declarations");

        if (jsonArray == null && jsonObject.getJSONObject("value") != null) {
            jsonArray = jsonObject.getJSONObject("value").getJSONArray("properties");
        }
        if (jsonArray == null && jsonObject.getJSONObject("value") != null) {
            jsonArray = new JSONArray();
            jsonArray.add(jsonObject);
        }
        if (jsonArray == null) {
            log.warn("unexpected field type : {}, {}", jsonObject.toString(), sourceString.substring(jsonObject.getJSONArray("range").getInteger(0), jsonObject.getJSONArray("range").getInteger(1)));
            return new ArrayList<>(0);
        }

        List<JSONObject> fields = jsonArray.toJavaList(JSONObject.class);
        for (JSONObject object : fields) {
            FieldNode node = new FieldNode();

            // The kind (`const`, `let`, `var`) comes from the outer declaration, then from the
            // item; it is empty when neither has one.
            node.setSimpleType(jsonObject.getString("kind"));
            if (node.getSimpleType() == null) {
                node.setSimpleType(object.getString("kind"));
            }

            if (node.getSimpleType() == null) {
                node.setSimpleType("");
            }
            // The full name is the text of the whole outer declaration, so in `let a = 1, b = 2`
            // both fields get `let a = 1, b = 2`.
            node.setFullName(sourceString.substring(jsonObject.getInteger("start"), jsonObject.getInteger("end")));
            setBeginAndEndFromLoc(node, object);
            node.setFilePath(relativeFilePath);

            // An item with neither an `id` nor a `key` is logged and left out of the result.
            JSONObject identifier = object.getJSONObject("id");
            identifier = identifier == null ? object.getJSONObject("key") : identifier;
            if (identifier == null) {
                log.warn("key is null: {}", object);
                continue;
            }
            node.setSimpleName(identifier.getString("name") == null ? "" : identifier.getString("name"));
            // A destructuring pattern takes its name from the pattern's values joined by commas,
            // so `const {x, y} = o` gives `x,y`.
            if (identifier.getJSONArray("properties") != null) {
                List<JSONObject> properties = identifier.getJSONArray("properties").toJavaList(JSONObject.class);
                StringBuilder name = new StringBuilder();
                for (int i = 0; i < properties.size(); i++) {
                    if (properties.get(i).getJSONObject("value") != null) {
                        name.append(properties.get(i).getJSONObject("value").getString("name"));
                    } else {
                        log.warn("can not find value of field object: {}", properties.get(i));
                    }
                    if (i < properties.size() - 1) {
                        name.append( ",");
                    }
                }
                node.setSimpleName(name.toString());
            }
            // Only the initializer's `value` property is kept, so literals give text and other
            // expressions give null.
            if (object.getJSONObject("init") != null) {
                node.setInitValue(object.getJSONObject("init").getString("value"));
            }
            node.setDirectParent(parent);
            node.setModifier("");

            if (object.getJSONObject("init") != null) {
                parseJson(object.getJSONObject("init"), node);
            } else {
                parseJson(object, node);
            }
            nodes.add(node);
        }
        return nodes;
    }

    private BaseNode generateClassNode(JSONObject jsonObject, BaseNode parent) {
        if (jsonObject == null) {
            return null;
        }
        ClassNode classNode = new ClassNode();
        classNode.setDirectParent(parent);
        classNode.setFilePath(relativeFilePath);
        setBeginAndEndFromLoc(classNode, jsonObject);
        classNode.setNodeType(NodeType.CLASS);
        // An anonymous class, such as `export default class {}`, has no id and gets an empty name.
        JSONObject id = jsonObject.getJSONObject("id");
        classNode.setName(id == null ? "" : id.getString("name"));
        classNode.setBody(sourceString.substring(classNode.getBeginPosition(), classNode.getEndPosition()));
        // The full name is the class text before the first `{`, e.g. `class A extends B ` with its
        // trailing space.
        classNode.setFullName(StringUtils.substringBefore(classNode.getBody(), "{"));
        return classNode;
    }

    private ImportNode generateImportNode(JSONObject jsonObject, BaseNode parent) {
        if (jsonObject == null) {
            return null;
        }
        ImportNode importNode = new ImportNode();
        setBeginAndEndFromLoc(importNode, jsonObject);
        // The import name is the whole statement text, such as `import x from 'y';`.
        importNode.setImportName(sourceString.substring(jsonObject.getInteger("start"), jsonObject.getInteger("end")));
        importNode.setDirectParent(parent);
        importNode.setFilePath(relativeFilePath);
        importNode.setNodeType(NodeType.IMPORT);
        return importNode;
    }

    /**
     * Maps an AST type and a parent to a node kind. The checks run in order and the first match
     * wins; null means the node and its subtree are ignored.
     */
    private NodeType getNodeLevel(String type, BaseNode parent) {
        // JSX `{...}` containers and everything inside them are ignored.
        if ("JSXExpressionContainer".equals(type)) {
            return null;
        }
        if ((parent == null) || (type.equals("Program"))) {
            return NodeType.FILE;
        }
        // Imports count only directly under the file; elsewhere they fall through to the later
        // checks.
        if (parent instanceof FileNode && "ImportDeclaration".equals(type)) {
            return NodeType.IMPORT;
        }
        // Because `&&` binds tighter than `||`, only ArrowFunctionExpression needs a file or class
        // parent; FunctionDeclaration, MethodDefinition and ArrowFunction become methods under any
        // parent.
        boolean beMethod = ((parent instanceof FileNode) || (parent instanceof ClassNode)) &&
                "ArrowFunctionExpression".equals(type) || "FunctionDeclaration".equals(type) || "MethodDefinition".equals(type) || "ArrowFunction".equals(type);
        if (beMethod) {
            return NodeType.METHOD;
        }
        // Under a class, any statement or expression type is a field; a VariableDeclaration or
        // ClassProperty is a field only directly under a file or class, so inside a method it
        // becomes a statement.
        boolean beField = (parent instanceof ClassNode && (type.endsWith("Statement") || type.endsWith("Expression"))) || ((parent instanceof FileNode || parent instanceof ClassNode) && ("VariableDeclaration".equals(type) || "ClassProperty".equals(type)));
        if (beField) {
            return NodeType.FIELD;
        }
        // Anything below a statement, method or field is a statement, so a ClassDeclaration inside
        // a function becomes a statement rather than a class.
        if ((parent instanceof StatementNode) || (parent instanceof MethodNode) || (parent instanceof FieldNode)
                || type.endsWith("Statement") || type.endsWith("Expression") || type.equals("JSXElement")) {
            return NodeType.STATEMENT;
        }
        if ("ClassDeclaration".equals(type)) {
            return NodeType.CLASS;
        } else {
            return null;
        }
    }

    /**
     * Returns the text loaded by the last `parse`, or a value given to `setSourceString`.
     */
    public String getSourceString() {
        return sourceString;
    }

    public void setSourceString(final String sourceString) {
        this.sourceString = sourceString;
    }
}
