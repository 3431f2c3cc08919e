package cn.edu.allevio.codetracker.scan.util.filter;

import cn.edu.allevio.codetracker.scan.core.tree.Language;

/**
 * Decides which files a scan leaves out.
 */
public class FileFilter {

    private FileFilter() {
    }

    /**
     * @return true when the file is excluded, that is, it is no source file of a known language
     */
    public static boolean filenameFilter(String path) {
        return path == null || Language.getFileLanguage(path) == null;
    }
}
