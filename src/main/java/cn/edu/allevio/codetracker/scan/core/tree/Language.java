package cn.edu.allevio.codetracker.scan.core.tree;

/**
 * Supported languages. 'name' is the language name corresponding to the file suffix 'filePostfix', such as java file's filePostfix: .java, C++ file's filePostfix: .cpp
 **/
public enum  Language {

    JAVA(".java", "java"),
    CPP(".cpp","c++"),
    JS(".js", "js"),
    PYTHON(".py","python");

    private final String name;
    private final String filePostfix;

    /**
     * The suffix comes first and the name second, the reverse of the getters' order.
     */
    Language(String filePostfix, String name) {
        this.filePostfix = filePostfix;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getFilePostfix() {
        return filePostfix;
    }

    /**
     * Returns the first constant, in declaration order, whose suffix ends the file name, or null
     * if none does. The match is case-sensitive, so "a.JS" finds nothing.
     */
    public static Language getFileLanguage(String file) {
        for (Language language : Language.class.getEnumConstants()) {
            if (file.endsWith(language.getFilePostfix())) {
                return language;
            }
        }
        return null;
    }

}
