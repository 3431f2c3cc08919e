/*
 * Runs one HTTP scan of a single commit holding JavaScript, Python, C++ and Java files plus a
 * vendor folder passed as an ignored path, then checks the stored nodes per language. The scan
 * runs before the first test only, and every test reads the same rows. Each expected row has the
 * form path|ADD|1|key, as rawRows formats it, and each file's raw rows must be matched one for one
 * by meta rows.
 */
package cn.edu.allevio.codetracker.scan.service;

import cn.edu.allevio.codetracker.scan.ScanTestSupport;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A scan with a begin commit stores every node of each language's files as added, version 1.
 */
class FirstScanTest extends ScanTestSupport {

    /**
     * This covers an import, a require with destructuring, class fields, a method, a function with
     * a loop and an if, and a JSX return.
     */
    static final String JS = "import React from 'react';\nconst { join, resolve } = require('path');\n\nclass Counter extends React.Component {\n"
            + "  state = { count: 0 };\n  items = [];\n\n  increment() {\n    this.setState({ count: this.state.count + 1 });\n  }\n}\n\n"
            + "function render(items) {\n  for (const item of items) {\n    if (item > 1) {\n      console.log(item);\n    }\n  }\n"
            + "  return <div className=\"list\">{items.length}</div>;\n}\n\nexport default Counter;\n";
    /**
     * A class with a constructor and a method, plus a top-level function with an if.
     */
    static final String PY = "class Shape:\n    def __init__(self, name):\n        self.name = name\n\n    def area(self):\n"
            + "        total = 0\n        for i in range(3):\n            total = total + i\n        return total\n\n\n"
            + "def describe(shape):\n    if shape.name == \"circle\":\n        print(\"round\")\n    return shape.name\n";
    /**
     * A namespace holding a class with an initialised field and a method, plus a top-level
     * function outside the namespace.
     */
    static final String CPP = "namespace geo {\nclass Point {\npublic:\n    int x = 0;\n    int norm() {\n        int r = x * x;\n"
            + "        for (int i = 0; i < 2; i++) r += i;\n        return r;\n    }\n};\n}\n\nint add(int a, int b) {\n    int s = a + b;\n    return s;\n}\n";

    static String repo;
    static String commit;

    /**
     * JUnit makes a new instance for each test, so the repository and commit live in static
     * fields. The null check skips setup after the first run, whichever test comes first.
     */
    @BeforeEach
    void scanOnce() throws Exception {
        if (repo != null) {
            return;
        }
        repo = newRepo();
        // anon.js exports a class with no name, Main.java is a Java file, and vendor/lib.js lies
        // under the folder ignored below.
        commit = commit(repo, Map.of("src/app.js", JS, "src/shapes.py", PY, "src/geo.cpp", CPP,
                "src/anon.js", "export default class {\n  run() {\n    return 1;\n  }\n}\n",
                "src/Main.java", "public class Main { void run() {} }\n", "vendor/lib.js", "function ignored() { return 1; }\n"));
        // The begin and end commits are the same, so exactly one commit is scanned, with "vendor"
        // as the filter path.
        JSONObject status = scan(repo, commit, commit, "vendor");
        assertEquals("complete", status.getString("scanStatus"));
        assertEquals(1, status.getIntValue("scannedCommitCount"));
        // the Java file and the ignored folder leave nothing
        assertEquals(List.of("src/anon.js", "src/app.js", "src/geo.cpp", "src/shapes.py"), jdbc.queryForList(
                "SELECT DISTINCT file_path FROM raw_statement WHERE repo_uuid = ? ORDER BY file_path", String.class, repo));
    }

    /**
     * Each key must appear as an ADD row at version 1. Then the raw rows of the whole file
     * committed by tester at version 1 are counted against that file's meta rows at version 1, so
     * unlisted rows are covered too.
     */
    private void assertAdded(String table, String path, String... keys) {
        List<String> rows = rawRows(table, repo, commit);
        for (String key : keys) {
            assertTrue(rows.contains(path + "|ADD|1|" + key), table + " " + key + " in " + rows);
        }
        // one meta row for each raw row, with the commit's committer
        assertEquals(jdbc.queryForObject("SELECT COUNT(*) FROM raw_" + table + " WHERE repo_uuid = ? AND file_path = ?"
                + " AND committer = 'tester' AND version = 1", Integer.class, repo, path),
                jdbc.queryForObject("SELECT COUNT(*) FROM meta_" + table + " WHERE repo_uuid = ? AND file_path = ? AND version = 1",
                        Integer.class, repo, path));
    }

    @Test
    void javaScriptFile() {
        assertAdded("file", "src/app.js", "app.js");
        assertAdded("import", "src/app.js", "import React from 'react';");
        // The two names destructured from one require are stored as a single field keyed
        // "join,resolve".
        assertAdded("field", "src/app.js", "count", "items", "join,resolve");
        assertAdded("class", "src/app.js", "Counter");
        assertAdded("method", "src/app.js", "increment()", "render(items)");
        // The method of the unnamed default-exported class is still recorded, keyed by its own
        // signature.
        assertAdded("method", "src/anon.js", "run()");
        assertAdded("statement", "src/app.js", "console.log(item);", "count: 0",
                "return <div className=\"list\">{items.length}</div>;");
    }

    @Test
    void pythonFile() {
        assertAdded("file", "src/shapes.py", "shapes.py");
        assertAdded("method", "src/shapes.py", "describe(shape)");
        assertAdded("statement", "src/shapes.py", "self.name = name", "print(\"round\")", "return shape.name");
    }

    @Test
    void cppFile() {
        assertAdded("file", "src/geo.cpp", "geo.cpp");
        assertAdded("namespace", "src/geo.cpp", "geo");
        assertAdded("class", "src/geo.cpp", "Point");
        // C++ signatures keep parameter types and drop names, so add(int a, int b) becomes
        // add(int,int).
        assertAdded("method", "src/geo.cpp", "norm()", "add(int,int)");
        assertAdded("field", "src/geo.cpp", "x");
        // The stored content differs in form: the declaration keeps its semicolon, while the
        // expected return keys are written without one.
        assertAdded("statement", "src/geo.cpp", "int r = x * x;", "return r", "return s");
    }
}
