/*
 * String constants for reading parsed syntax trees held as key/value maps. The lower-case values
 * are property keys such as "loc", "range", "body" and "params". The capitalised values are node
 * type names such as "ClassDeclaration" or "JSXElement". As interface fields they are implicitly
 * public, static and final.
 */
package cn.edu.allevio.codetracker.scan.constants;

public interface AstKeywords {
    String DECLARATION = "declaration";
    String EXPRESSION = "expression";
    String DECLARATIONS = "declarations";
    String EXPRESSIONS = "expressions";
    String PROPERTIES = "properties";
    String START = "start";
    String END = "end";
    String LOC = "loc";
    String LINE = "line";
    String BODY = "body";
    String BODY_CLASS = "ClassBody";
    String KIND_CONSTRUCTOR = "constructor";
    String PARAMS = "params";
    String CONSEQUENT = "consequent";
    String ALTERNATE = "alternate";
    String RANGE = "range";
    String COLUMN = "column";
    String PROGRAM = "Program";
    String CHILDREN = "children";
    String ARGUMENT = "argument";
    String JSX_EXPRESSION_CONTAINER = "JSXExpressionContainer";
    String KEY = "key";
    String NAME = "name";
    String VALUE = "value";
    String ID = "id";
    String KIND = "kind";
    String INIT = "init";
    String TYPE = "type";
    String CLASS_DECLARATION = "ClassDeclaration";
    String FUNCTION_DECLARATION = "FunctionDeclaration";
    String ARROW_FUNCTION_EXPRESSION = "ArrowFunctionExpression";
    String ARROW_FUNCTION = "ArrowFunction";
    String PROPERTY_DEFINITION = "PropertyDefinition";
    String METHOD_DEFINITION = "MethodDefinition";
    String EXPRESSION_UPPER = "Expression";
    String STATEMENT_TYPE = "Statement";
    String VARIABLE_DECLARATION = "VariableDeclaration";
    String CLASS_PROPERTY = "ClassProperty";
    /**
     * Same value as PROPERTIES, so either constant reads the same key.
     */
    String KEY_PROPERTIES = "properties";
    String BLOCK_STATEMENT = "BlockStatement";
    String JSX_ELEMENT = "JSXElement";
    String IMPORT_DECLARATION = "ImportDeclaration";

}
