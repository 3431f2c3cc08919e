/*
 * Collects a scan's source files and turns them into one parsed tree per language, held in
 * repoTree. The initial-scan constructor walks the repository folder to find the files, while the
 * diff-scan constructor takes a ready list; both then call build. build groups the files with
 * Language.getFileLanguage and asks the bean named after each language for a tree. Ignored paths
 * and walked paths both pass through normalize, so "./src/" and "src" match.
 */
package cn.edu.allevio.codetracker.scan.core.tree;

import cn.edu.allevio.codetracker.scan.component.ApplicationContextGetBeanHelper;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.OneScanCommonData;
import cn.edu.allevio.codetracker.scan.util.FileHandler;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The files of one scan, parsed into one tree per language. A language without a tree bean (Java)
 * maps to null.
 */
public class RepoInfoTree {

    private static final Logger log = LogManager.getLogger();

    private final Map<Language, BaseLanguageTree> repoTree = new EnumMap<>(Language.class);

    /**
     * Initial scan: every file of the repository folder except .git and the ignored files and
     * folders (repo-relative paths).
     */
    public RepoInfoTree(String repoPath, OneScanCommonData oneScanCommonData, List<String> ignoreFilePaths) {
        // Paths that normalize to empty are dropped because the root's own relative path is "",
        // and such an entry would skip the whole repository.
        Set<String> ignored = ignoreFilePaths.stream().map(RepoInfoTree::normalize).filter(p -> !p.isEmpty())
                .collect(Collectors.toSet());
        Path root = Paths.get(repoPath);
        List<String> files = new ArrayList<>();
        try {
            Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                    String relative = normalize(root.relativize(dir).toString());
                    // The match is on the full repo-relative path, so only the top-level .git
                    // folder is skipped, and an ignored folder is named by its path rather than
                    // its bare name.
                    return ".git".equals(relative) || ignored.contains(relative) ? FileVisitResult.SKIP_SUBTREE : FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    // Only regular files are kept; symbolic links, which walkFileTree does not
                    // follow here, report false and are left out.
                    if (attrs.isRegularFile() && !ignored.contains(normalize(root.relativize(file).toString()))) {
                        files.add(file.toString());
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        build(files, oneScanCommonData.getRepoUuid(), repoPath);
    }

    /**
     * Diff scan: only the given (absolute) files.
     */
    public RepoInfoTree(List<String> files, OneScanCommonData oneScanCommonData, String repoPath) {
        build(files, oneScanCommonData.getRepoUuid(), repoPath);
    }

    private void build(List<String> files, String repoUuid, String repoPath) {
        Map<Language, List<String>> filesByLanguage = new EnumMap<>(Language.class);
        for (String file : files) {
            Language language = Language.getFileLanguage(file);
            if (language != null) {
                // Files whose language comes back null are dropped, so a language without files
                // gets no entry at all.
                filesByLanguage.computeIfAbsent(language, k -> new ArrayList<>()).add(file);
            }
        }
        filesByLanguage.forEach((language, languageFiles) -> {
            // a prototype bean: each lookup gives a fresh, empty tree to build the parsed one from
            BaseLanguageTree prototype = (BaseLanguageTree) ApplicationContextGetBeanHelper.getBean(language.getName());
            if (prototype == null) {
                log.warn("no tree for language {}, {} files left out", language.getName(), languageFiles.size());
            }
            // A language with files but no bean still gets a null entry, so callers can tell it
            // apart from a language that had no files.
            repoTree.put(language, prototype == null ? null : prototype.newInstance(languageFiles, repoUuid, repoPath));
        });
    }

    /**
     * "/" separators, no leading "./" or "/" and no trailing "/".
     */
    private static String normalize(String path) {
        String unix = FileHandler.convertFilePathToUnixFs(path);
        // Repeated prefixes are stripped in turn: "/./a/" becomes "./a/", then "a/", and the check
        // below gives "a". Only one trailing slash is removed.
        while (unix.startsWith("./") || unix.startsWith("/")) {
            unix = unix.substring(unix.startsWith("/") ? 1 : 2);
        }
        return unix.endsWith("/") ? unix.substring(0, unix.length() - 1) : unix;
    }

    public Map<Language, BaseLanguageTree> getRepoTree() {
        return repoTree;
    }
}
