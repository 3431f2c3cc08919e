package cn.edu.allevio.codetracker.scan.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * File paths and file contents.
 */
public class FileHandler {

    private static final Logger log = LogManager.getLogger();

    private FileHandler() {
    }

    /**
     * "C:\r\a.js" gives "C:/r/a.js".
     */
    public static String convertFilePathToUnixFs(String path) {
        return path.replace('\\', '/');
    }

    /**
     * @return the absolute paths, with native separators, of the repo-relative paths
     */
    public static List<String> localizeFilePath(String repoPath, List<String> relativePaths) {
        return relativePaths.stream().map(p -> new File(repoPath, p).getPath()).collect(Collectors.toList());
    }

    /**
     * "/r" and "/r/a/b.js" give "a/b.js": the path below the repo, without a leading slash.
     */
    public static String extractRelativeFilePath(String repoPathUnix, String absoluteFilePathUnix) {
        String relative = absoluteFilePathUnix.substring(repoPathUnix.length());
        return relative.startsWith("/") ? relative.substring(1) : relative;
    }

    /**
     * @return the whole file read as UTF-8 (its line ends kept, so AST offsets index into it), or ""
     * when it cannot be read
     */
    public static String readFileToStringByChar(String filePath) {
        try {
            return new String(Files.readAllBytes(Paths.get(filePath)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.error("read file {} failed: {}", filePath, e.getMessage());
            return "";
        }
    }
}
