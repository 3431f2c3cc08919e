package cn.edu.allevio.common.scan;

/**
 * Gives each git author the one name it is stored under.
 */
public interface UnifyAuthor {

    String getAccountName(String committer);

    default String unifyAuthorName(String authorName) {
        return getAccountName(authorName);
    }
}
