/*
 * Parses one Python source file into a tree of file, class, method, field, statement and import
 * nodes. It runs `node` with the script path held in FILBERT and reads the JSON syntax tree the
 * script prints. parse creates the FileNode, joins the script output into one JSON string, loads
 * the raw text into sourceString and hands the JSON root to parseJson. parseJson walks the tree
 * recursively: peelJson unwraps wrapper objects, getNodeLevel picks a node kind, generateNode
 * dispatches to a generate method and attaches the result to its parent, and the result then
 * becomes the parent for its children. Every generate method slices sourceString with offsets
 * taken from the JSON, so sourceString must be loaded before parseJson runs.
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
 * @description: python文件解析
 */
public class PythonFileParser  extends AbstractFileParser implements AstDataExtractor {
    private static final Logger log = LogManager.getLogger();
    /**
     * Path of the script handed to node as its first argument; static and shared by all parser
     * instances, so setFilbertPath must be called before any parse.
     */
    static  String FILBERT ;
    /**
     * Full text of the file being parsed; the start/end offsets in the JSON are used as substring
     * indices into it.
     */
    private String sourceString;

    /**
     * Changes the script path for every PythonFileParser instance at once.
     */
    public static void setFilbertPath(String path){
        PythonFileParser.FILBERT = path;
    }

    /** parse file
     * @param path: file path
     * @param repoPath: repo base path
     */
    @Override
    public void parse(String path, String repoPath) {
        // File name and relative path come from inherited fields rather than from the arguments;
        // path is used only to launch the script and to read the source.
        this.fileNode = new FileNode(fileName, relativeFilePath, Language.PYTHON.getName());
        // An anonymous BaseNode typed PACKAGE that shares the file's root uuid becomes the file's
        // direct parent; its identifier and compare methods return null.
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
        // try-with-resources closes the script's output stream; a null reader means the launch
        // failed, and the file then gets no parse result or children.
        try (BufferedReader reader = getPythonParseResult(path)) {
            if(reader == null)
                return;
            StringBuilder result = new StringBuilder();
            String line;
            // Lines are joined without separators, which the JSON parser accepts because line
            // breaks between JSON tokens are only whitespace.
            while ((line = reader.readLine()) != null){
                result.append(line);
            }
            // The source is read separately from the JSON because node bodies, names and contents
            // are cut out of this text by offset.
            sourceString = FileHandler.readFileToStringByChar(path);
            JSONObject jsonResult = JSONObject.parseObject(result.toString());
            fileNode.setParseResult(jsonResult);
            // A null parent makes getNodeLevel return FILE, so the root object maps to fileNode
            // itself, and its top-level body array is then walked with fileNode as parent.
            parseJson(jsonResult,null);
        } catch (IOException e) {
            // Only IOException is caught here; an exception thrown while parsing the JSON text is
            // not caught by this block.
            log.error("parse error: {}", path);
            e.printStackTrace();
        }
    }

    /**
     * 执行命令获取解析后的json结果
     * @param path
     * @return
     */
    public BufferedReader getPythonParseResult(String path) {
        // 以参数数组方式传入，避免路径中的空格被拆分
        String[] command = {"node", FILBERT, path};
        // The command is built as an array so a source path containing spaces reaches node as a
        // single argument.
        Process pr = null;
        InputStream in = null;
        try {
            // exec starts the process without waiting for it; the returned reader streams the
            // process's stdout, and the caller reads it until the process closes that stream.
            pr = Runtime.getRuntime().exec(command);
            in = pr.getInputStream();
            return new BufferedReader(new InputStreamReader(in, PublicConstants.CHARSET_NAME));
        } catch (IOException e) {
            e.printStackTrace();
            if(in != null){
                try {
                    in.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if(pr != null){
                pr.destroy();
            }
            return null;
        }
    }

    /** parse parseResult of a file to some nodes(MethodNode,FieldNode,StatementNode,
     * ImportNode,ClassNode) ,and build the tree structure of these nodes
     * @param jsonObject: parseResult of a  Python file
     * @param parent: parent node of  node for the jsonObject
     */
    private void parseJson(JSONObject jsonObject, BaseNode parent) {
        if(jsonObject == null)
            return;
        // Unwrapping happens first so an export or expression wrapper is classified by the
        // declaration or expression it holds.
        jsonObject = peelJson(jsonObject); // 剥离关键节点方法
        if(jsonObject == null)
            return;
        // A BlockStatement contributes the elements of its body array; any other type starts with
        // an empty list.
        List<JSONObject> jsonList = jsonObject.getString("type").equals("BlockStatement")
                ?
                jsonObject.getJSONArray("body").toJavaList(JSONObject.class)
                : new ArrayList<>();
        // A node carrying an "expressions" array contributes each expression instead of itself.
        if(jsonList.isEmpty() && jsonObject.getJSONArray("expressions") != null){
            jsonList.addAll(
                    jsonObject.getJSONArray("expressions").toJavaList(JSONObject.class)
            );
        }
        // Otherwise the object itself is the only entry; an empty BlockStatement ends up with
        // nothing and returns.
        if(jsonList.isEmpty() && !jsonObject.getString("type").equals("BlockStatement")){
            jsonList.add(jsonObject);
        }
        if(jsonList.isEmpty())
            return;
        jsonList.forEach(
                object -> {
                    // generateNode returns null for filtered types, empty statements and every
                    // FIELD result, so those subtrees are not walked here; field initialisers are
                    // walked inside generateFieldNodes.
                    BaseNode node = generateNode(object,parent); // 生成节点
                    if(node == null){
                        return;
                    }
                    // The child container is searched in a fixed order (body, value.body,
                    // consequent, JSX argument, children) and the first one found is the only one
                    // walked.
                    Object bodyObject = object.get("body");
                    if(bodyObject == null && object.get("value") instanceof JSONObject)
                        bodyObject = object.getJSONObject("value").get("body"); // 变量内部方法体 and this means it do not support nested function for variable function
                    if(bodyObject == null && object.get("consequent") instanceof JSONObject) // IfStatement 内部申明变量
                        bodyObject = object.getJSONObject("consequent");
                    if(bodyObject == null && object.get("argument") instanceof JSONObject){
                        JSONObject temp = peelJson(object.getJSONObject("argument"));
                        // A returned argument counts as a body only when it is a JSX element; any
                        // other argument is skipped.
                        bodyObject = temp.getString("type").equals("JSXElement")? temp : null;
                    } // 用于 return 中包含 jsx 标签 && 直接返回一个jsx标签
                    if(bodyObject == null && object.get("children") instanceof  JSONArray){
                        bodyObject = object.getJSONArray("children");
                    }
                    // Each element of an array body is parsed with the new node as parent.
                    if(bodyObject instanceof  JSONArray){
                        List<JSONObject> bodyList = ((JSONArray) bodyObject).toJavaList(JSONObject.class);
                        bodyList.forEach(o -> parseJson(o,node)); // 递归解析
                    }
                    if(bodyObject instanceof JSONObject){
                        JSONObject bodyJsonObject = (JSONObject) bodyObject;
                        // A ClassBody object is opened to its inner body array so class members
                        // get the class node as parent; any other object, such as an if's
                        // consequent block, goes back through parseJson and is unwrapped there.
                        if(bodyJsonObject.getString("type").equals("ClassBody")){
                            List<JSONObject> bodyList = bodyJsonObject.getJSONArray("body").toJavaList(JSONObject.class);
                            bodyList.forEach(o -> parseJson(o,node));
                        }else
                            parseJson(bodyJsonObject,node);
                    }
                    // The else branch is walked under the same node as the then branch, so both
                    // branches' statements hang from the if statement's node.
                    if(object.get("alternate") != null)
                        parseJson(object.getJSONObject("alternate"),node); // 解析if/else 语句的else部分
                }
        );
    }
    //当为包类型的对象时，其关键字为declaration，将declaration中的信息剥离出来
    private JSONObject peelJson(JSONObject jsonObject) {
        if(jsonObject == null)
            return null;
        // The inner declaration is modified in place to take the wrapper's start and end, so its
        // span covers the whole wrapper; for example, a wrapper spanning 0–30 around a declaration
        // spanning 7–30 yields a declaration spanning 0–30.
        Object declaration = jsonObject.get("declaration");
        if(declaration instanceof JSONObject){
            jsonObject.getJSONObject("declaration").put("start",jsonObject.getInteger("start"));
            jsonObject.getJSONObject("declaration").put("end",jsonObject.get("end"));
            return jsonObject.getJSONObject("declaration");
        }
        Object expression = jsonObject.get("expression");
        // An expression wrapper is unwrapped the same way, with its offsets copied down into the
        // expression.
        if(expression instanceof JSONObject){
            jsonObject.getJSONObject("expression").put("start",jsonObject.getInteger("start"));
            jsonObject.getJSONObject("expression").put("end",jsonObject.getInteger("end"));
            return jsonObject.getJSONObject("expression");
        }
        return jsonObject;
    }
    /**
     * generate a node for json ast
     * @param jsonObject : ParseResult of the Python file
     * @param parent : parent node of node to be generated
     * @return new node or null
     */
    private BaseNode generateNode(JSONObject jsonObject, BaseNode parent) {
        if(jsonObject == null)
            return null;
        // A PropertyDefinition directly under a class, file or method is classified by its value's
        // type, so a property holding an arrow function becomes a METHOD rather than a statement.
        boolean beSpecialProperty = "PropertyDefinition".equals(jsonObject.getString("type"))
                && (parent instanceof ClassNode
                || parent instanceof FileNode
                || parent instanceof MethodNode);
        NodeType level = getNodeLevel(
                beSpecialProperty && jsonObject.getJSONObject("value") != null ? jsonObject.getJSONObject("value").getString("type") : jsonObject.getString("type"),
                parent);
        if(level == null){
            return null;
        }
        BaseNode node = null;
        switch (level){
            case FILE:
                node = fileNode;
                break;
            case CLASS:
                node = generateClassNode(jsonObject,parent);
                break;
            case FIELD:
                // Field nodes are attached to the parent here, and node stays null, so the caller
                // walks no body for them.
                List<BaseNode> nodes = generateFieldNodes(jsonObject,parent);
                nodes.stream().filter(Objects::nonNull).forEach(n -> n.setFilePath(relativeFilePath));
                if(parent != null && !nodes.isEmpty()) // 没有变量申明 或者 parent 为null
                    parent.putIntoChildren(nodes.stream().filter(Objects::nonNull).collect(Collectors.toList()));
                break;
            case METHOD:
                node = generateMethodNode(jsonObject,parent);
                break;
            case STATEMENT:
                node = generateStatementNode(jsonObject,parent);
                break;
            case IMPORT:
                node = generateImportNode(jsonObject,parent);
                break;
            default:
                break;
        }
        // Every non-null node gets the file path; fileNode is never attached to a parent because
        // the FILE case only arises with a null parent or a Program object.
        if(node != null){
            node.setFilePath(relativeFilePath);
        }
        if(node != null && parent != null)
            parent.putIntoChildren(node);
        return node;
    }

    private StatementNode generateStatementNode(JSONObject o, BaseNode parent) {
        StatementNode node = new StatementNode();
        // Begin and end positions are taken from the JSON object and then used to cut the
        // statement text from sourceString.
        setBeginAndEndFromLoc(node,o);
        node.setBody(sourceString.substring(node.getBeginPosition(),node.getEndPosition()));
        // A statement with no parent or with only whitespace is dropped, and its subtree is then
        // skipped by the caller.
        if(parent == null || node.getBody() == null || StringUtils.trim(node.getBody()).length() == 0)
            return null;

        // The sequence number is one more than the number of STATEMENT children the parent already
        // holds; this node is attached only after it is returned, so two existing siblings give
        // sequence 3.
        List<BaseNode> siblings = Optional.ofNullable(parent.getChildren().get(NodeType.STATEMENT)).orElse(new ArrayList<>());
        // Under a file, method or field, the level is one below the parent's type level and that
        // parent is the direct parent.
        if(parent instanceof FileNode || parent instanceof MethodNode || parent instanceof  FieldNode){
            node.setLevel(parent.getNodeType().getLevel() + 1);
            node.setDirectParent(parent);
        }else if(parent instanceof StatementNode){
            StatementNode parentStat = (StatementNode) parent;
            node.setLevel(parentStat.getLevel() + 1);
            node.setDirectParent(parent.getDirectParent());
        }else{
            // With any other parent kind, only a warning is logged, and level and direct parent
            // stay unset.
            log.warn("unexpected statement type : {}", o.toString());
        }
        node.setSequence(siblings.size() + 1);
        node.setFilePath(relativeFilePath);
        return node;
    }

    /** generate MethodNode for the object of the parseResult of Python file
     * @param jsonObject : parseResult of Python file
     * @param parent : parent node of node to be generated
     * @return new MethodNode
     */
    private MethodNode generateMethodNode(JSONObject jsonObject, BaseNode parent) {
        MethodNode node = new MethodNode();
        setBeginAndEndFromLoc(node,jsonObject);
        // 设置方法名
        JSONObject identifier = jsonObject.getJSONObject("id"); // 方法名
        // Functions stored in a variable or property carry their name under "key" instead of "id".
        if(identifier == null)
            identifier = jsonObject.getJSONObject("key"); // 变量型方法名
        List<JSONObject> params = null;
        StringBuilder paramString = new StringBuilder();
        // A property or variable function keeps its parameters under value.params; a plain
        // declaration keeps them under params.
        boolean hasParams = jsonObject.getJSONObject("value") != null &&
                jsonObject.getJSONObject("value").getJSONArray("params") != null;
        if(hasParams){
            params = jsonObject.getJSONObject("value").getJSONArray("params").toJavaList(JSONObject.class);
        }else if(jsonObject.getJSONArray("params")!=null){
            params = jsonObject.getJSONArray("params").toJavaList(JSONObject.class);
        }
        // Without any params array, the node keeps only its positions and gets no signature,
        // parent or content.
        if(params == null){
            return node;
        }
        List<JSONObject> finalParams = params;
        // Parameter names are joined with commas, and a parameter without a name field appends the
        // text null; for example, params a and b on f give the signature "f(a,b)".
        params.forEach(p -> paramString.append(p.getString("name")).append(finalParams.indexOf(p) == finalParams.size() - 1 ? "" : ","));
        String methodName = "";
        if(identifier != null ) {
            methodName = identifier.getString("name") + "(" + paramString.toString() +")" ;

        }else
        {
            // An unnamed function gets the generic name, for example "function(a,b)".
            methodName =  "function(" + paramString.toString() +")";
        }
        node.setSignature(methodName);
        node.setFullName(methodName);
        node.setDirectParent(parent);
        node.setContent(sourceString.substring(node.getBeginPosition(),node.getEndPosition()));
        node.setFilePath(relativeFilePath);
        return node;
    }

    /**
     * use in parseJson()
     * 1. generate FieldNode for FieldDeclarer
     * @param jsonObject : parseResult of one object of the parseResult (Python file)
     * @param parent : parent node of node to be generated
     * @return new FieldNode
     */
    private List<BaseNode> generateFieldNodes(JSONObject jsonObject,BaseNode parent) {
        // One node is produced per declarator, so a declaration with two declarators returns two
        // nodes.
        List<BaseNode> nodes = new ArrayList<>(4); // 储存当前变量加赋值的数目
        // Declarators come from "declarations"; failing that, from the properties of an
        // object-literal value; failing that, the value itself is treated as the single
        // declarator.
        JSONArray jsonArray = jsonObject.getJSONArray("declarations");
        if(jsonArray == null && jsonObject.getJSONObject("value") != null){
            jsonArray = jsonObject.getJSONObject("value").getJSONArray("properties");
        }
        if(jsonArray == null && jsonObject.getJSONObject("value") != null){
            jsonArray = new JSONArray();
            jsonArray.add(jsonObject.getJSONObject("value"));
        }

        if(jsonArray == null){
            // The warning prints the source text of the node's range before an empty list is
            // returned.
            log.warn("unexpected field type : {}, {}",jsonObject.toString(),sourceString.substring(jsonObject.getJSONArray("range").getInteger(0),jsonObject.getJSONArray("range").getInteger(1)));
            return new ArrayList<>(0);
        }
        List<JSONObject> fields = jsonArray.toJavaList(JSONObject.class); // 以你定义常规变量为例jsonArray大小为1 但是当你这样写 const a = b = 1000 时 那么它的大小就为2
        for (JSONObject object : fields) {
            FieldNode node = new FieldNode();
            // The kind comes from the enclosing declaration, then from the declarator, and falls
            // back to an empty string.
            node.setSimpleType(jsonObject.getString("kind"));
            if(node.getSimpleType() == null)
                node.setSimpleType(object.getString("kind"));
            if(node.getSimpleType() == null)
                node.setSimpleType("");
            // Every declarator in one declaration gets the whole declaration's source text as its
            // full name.
            node.setFullName(sourceString.substring(jsonObject.getInteger("start"),jsonObject.getInteger("end")));
            setBeginAndEndFromLoc(node,object);
            node.setFilePath(relativeFilePath);
            // A declarator that has neither an id nor a key is skipped, producing no node.
            JSONObject identifier = object.getJSONObject("id");
            if(identifier == null)
                identifier = object.getJSONObject("key"); // 单个变量jsonArray大小为1 但是object对象中没有id才有key 因此这样获取变量名字 或者 a = b = c = 1000 这种情况 也是直接通过key获取id
            if(identifier == null) {
                log.warn("key is null: {}", object);
                continue;
            }
            node.setSimpleName(identifier.getString("name") == null ? "" : identifier.getString("name"));
            // For a destructuring pattern, the name is built from each property's value.name and
            // joined by commas, so {a,b} yields "a,b"; a property without a value logs a warning
            // but still adds its comma.
            if(identifier.getJSONArray("properties") != null){
                List<JSONObject> properties = identifier.getJSONArray("properties").toJavaList(JSONObject.class);
                StringBuilder name = new StringBuilder();
                for(int i=0;i< properties.size();i++){ // 例如：const {a,b,c = 100} = {a:1000,b:2000}
                    if(properties.get(i).getJSONObject("value") != null)
                        name.append(properties.get(i).getJSONObject("value").getString("name"));
                    else{
                        log.warn("can not find value of field object: {}",properties.get(i).toString());
                    }
                    if(i < properties.size() - 1)
                        name.append(",");
                }
                node.setSimpleName(name.toString());
            }
            // The init value is the "value" field of the initialiser; an initialiser without that
            // field gives null.
            if(object.getJSONObject("init") != null)
                node.setInitValue(object.getJSONObject("init").getString("value"));
            node.setDirectParent(parent);
            node.setModifier("");
            // The initialiser, or the declarator itself when there is none, is walked with the
            // field as parent, so nodes inside it become the field's children.
            if(object.getJSONObject("init") != null) // 有初始化函数 例如常规变量 const a = 100
                parseJson(object.getJSONObject("init"),node);
            else // 例如JSX标签中的变量 <div className={xxxx} />
                parseJson(object,node);
            nodes.add(node);
        }
        return nodes;
    }

    /** generate ClassNode for the object of the parseResult of Python file
     * @param jsonObject : parseResult of Python file
     * @param parent : parent node of node to be generated
     * @return new ClassNode
     */
    private BaseNode generateClassNode(JSONObject jsonObject, BaseNode parent) {
        if(jsonObject == null)
            return null;
        ClassNode classNode = new ClassNode();
        classNode.setDirectParent(parent);
        classNode.setFilePath(relativeFilePath);
        setBeginAndEndFromLoc(classNode,jsonObject);
        classNode.setNodeType(NodeType.CLASS);
        JSONObject id = jsonObject.getJSONObject("id");
        // A class without an id gets an empty name.
        classNode.setName(id == null ? "" : id.getString("name"));
        classNode.setBody(sourceString.substring(classNode.getBeginPosition(), classNode.getEndPosition()));
        // The full name is the class text before the first "{"; when the body has no brace, the
        // whole body text is used.
        classNode.setFullName(StringUtils.substringBefore(classNode.getBody(),"{"));

        return classNode;
    }

    /** generate ImportNode for the object of the parseResult
     * @param jsonObject : parseResult of Python file
     * @param parent : parent node of node to be generated
     * @return new ImportNode
     */
    private ImportNode generateImportNode(JSONObject jsonObject, BaseNode parent) {
        if(jsonObject == null)
            return null;
        ImportNode importNode = new ImportNode();
        setBeginAndEndFromLoc(importNode, jsonObject);
        // The import name is the complete source text of the import statement.
        importNode.setImportName(sourceString.substring(jsonObject.getInteger("start"),jsonObject.getInteger("end")));
        importNode.setDirectParent(parent);
        importNode.setFilePath(relativeFilePath);
        importNode.setNodeType(NodeType.IMPORT);
        return importNode;
    }

    /**
     * use in generateNode()
     * @param type:node's type
     * @return NodeType of node to be generated
     */
    private NodeType getNodeLevel(String type, BaseNode parent) {
        // Returning null makes generateNode skip the node together with its whole subtree.
        if("JSXExpressionContainer".equals(type)) // if (xxxxx){ return <Item key={index} item={index}>} 这里的{index}就属于"JSXExpressionContainer"不清楚有什么作用，但是这里暂时将其过滤
            return null;
        // The FILE check runs before any parent-based rule, so the root is always the file node.
        if(parent == null || type.equals("Program"))
            return NodeType.FILE;
        // Imports are recognised only directly under the file; anywhere else they go through the
        // remaining rules.
        if(parent instanceof FileNode && "ImportDeclaration".equals(type)){
            return NodeType.IMPORT;
        }
        // Arrow function expressions count as methods only at file or class level; function
        // declarations, method definitions and ArrowFunction count as methods at any depth.
        boolean beMethod = (parent instanceof FileNode || parent instanceof ClassNode) && "ArrowFunctionExpression".equals(type)
                || "FunctionDeclaration".equals(type) // 方法声明
                || "MethodDefinition".equals(type) // 类方法
                || "ArrowFunction".equals(type);
        if(beMethod){
            return NodeType.METHOD;
        }
        // Any statement or expression directly under a class becomes a field, and so does a
        // variable declaration or class property under a file or class; because the method check
        // runs first, arrow functions under a class stay methods.
        boolean beField = parent instanceof ClassNode && (type.endsWith("Statement") || type.endsWith("Expression"))
                || (parent instanceof FileNode || parent instanceof ClassNode)
                && ("VariableDeclaration".equals(type)
                || "ClassProperty".equals(type)); //兼容typescript的属性定义
        if (beField) {
            return NodeType.FIELD;
        }
        // Under a statement, method or field, every type becomes a statement, so a variable
        // declaration inside a method is a STATEMENT rather than a FIELD.
        if(parent instanceof StatementNode || parent instanceof MethodNode
                || parent instanceof FieldNode|| type.endsWith("Statement")
                || type.endsWith("Expression")
                || type.equals("JSXElement"))
            return NodeType.STATEMENT;
        // Because the statement rule runs first, only class declarations directly under a file or
        // class reach this check.
        if("ClassDeclaration".equals(type))
            return NodeType.CLASS;
        // Any other type under a file or class maps to no node and is dropped with its subtree.
        return null;
    }

    public String getSourceString() {
        return sourceString;
    }

    /**
     * parse overwrites this value with the text it reads from the file.
     */
    public void setSourceString(final String sourceString) {
        this.sourceString = sourceString;
    }
}
