/*
 * Template for per-language parsers. parseFile checks that the file lies inside the repository and
 * records its repository-relative path and bare file name in fields. It then calls the subclass's
 * parse, which is expected to fill fileNode, and returns that node.
 */
package cn.edu.allevio.codetracker.scan.core.tree.parser;

import cn.edu.allevio.codetracker.scan.domain.NodeType;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.FileNode;
import cn.edu.allevio.codetracker.scan.util.FileHandler;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *@description the abstract file parser
 */
public abstract class AbstractFileParser {

    private static final Logger log = LoggerFactory.getLogger(AbstractFileParser.class);

    protected String repoPathUnix;
    protected String relativeFilePath;
    protected String fileName;
    protected FileNode fileNode;

    abstract void parse(String filePath, String repoPath);

    public FileNode parseFile(String absoluteFilePath, String repoPath) {
        repoPathUnix = FileHandler.convertFilePathToUnixFs(repoPath);
        String absoluteFilePathUnix = FileHandler.convertFilePathToUnixFs(absoluteFilePath);
        // A file outside the repository returns null without parse ever being called.
        if (!absoluteFilePathUnix.startsWith(repoPathUnix)) {
            log.error("absoluteFilePath is not absolute path {}", absoluteFilePath);
            return null;
        }
        relativeFilePath = FileHandler.extractRelativeFilePath(repoPathUnix, absoluteFilePathUnix);
        // The last '/' segment is taken as the name, e.g. /repo/src/a.py gives a.py.
        String[] dirs = absoluteFilePathUnix.split("/");
        fileName = dirs[dirs.length - 1];

        // parse receives the original paths, not the Unix forms; subclasses read the normalized
        // values from the fields set above.
        parse(absoluteFilePath, repoPath);
        return fileNode;
    }

    List<NodeType> getParserNodeType() {
        return new ArrayList<>();
    }

    boolean setParseType(List<NodeType> nodeTypes) {
        return true;
    }

    public String getRepoPathUnix() {
        return repoPathUnix;
    }

    public String getRelativeFilePath() {
        return relativeFilePath;
    }

    public String getFileName() {
        return fileName;
    }

    public FileNode getFileNode() {
        return fileNode;
    }
}
