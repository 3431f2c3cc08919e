package cn.edu.allevio.common.domain;

/**
 * Scan information of a repository as RepoMapper binds it.
 */
public class ScanInfo {
}
