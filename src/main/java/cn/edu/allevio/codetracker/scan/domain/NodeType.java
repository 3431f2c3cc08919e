/*
 * Kinds of code nodes, each pairing a lowercase name with a level running from 1 (module) to 7
 * (annotation).
 */
package cn.edu.allevio.codetracker.scan.domain;

public enum NodeType {
    /**
     * 节点类型
     */
    @Deprecated MODULE("module", 1),
    PACKAGE("package", 2),
    FILE("file", 3),
    CLASS("class", 4),
    FIELD("field", 5),
    METHOD("method", 5),
    STATEMENT("statement", 6), // 所有sa的叶子
    ANNOTATION("annotation", 7),
    IMPORT("import",6),
    NAMESPACE("namespace",6),


    ;

    private final String name;
    /**
     * Not unique: field and method share 5, and statement, import and namespace share 6.
     */
    private final int level;

    NodeType(String name, int level) {
        this.name = name;
        this.level = level;
    }

    public String getName(){
        return name;
    }

    public int getLevel() {
        return level;
    }

}
