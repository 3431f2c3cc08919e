-- Schema of the code tracker scan service, applied at start-up; every table is keyed by repo_uuid.

-- scan records
CREATE TABLE IF NOT EXISTS code_tracker_scan (
    id                   INT          NOT NULL AUTO_INCREMENT PRIMARY KEY,
    repo_uuid            VARCHAR(64)  NOT NULL,
    branch               VARCHAR(255),
    tool                 VARCHAR(32)  NOT NULL,
    start_commit         VARCHAR(64),
    end_commit           VARCHAR(64),
    start_scan_time      DATETIME,
    end_scan_time        DATETIME,
    total_commit_count   INT          NOT NULL DEFAULT 0,
    scanned_commit_count INT          NOT NULL DEFAULT 0,
    scan_status          VARCHAR(16)  NOT NULL,
    initial_scan         TINYINT(1)   NOT NULL DEFAULT 0,
    KEY idx_code_tracker_scan_repo (repo_uuid)
);

CREATE TABLE IF NOT EXISTS code_tracker_scanned_commit (
    id          INT          NOT NULL AUTO_INCREMENT PRIMARY KEY,
    repo_uuid   VARCHAR(64)  NOT NULL,
    commit_id   VARCHAR(64)  NOT NULL,
    commit_time VARCHAR(32),
    scan_time   DATETIME,
    status      VARCHAR(16),
    result      VARCHAR(255),
    UNIQUE KEY uk_code_tracker_scanned_commit (repo_uuid, commit_id)
);


-- tracked elements: meta_* (one row per element) and raw_* (one row per recorded change)
CREATE TABLE IF NOT EXISTS meta_file (
    uuid VARCHAR(64) PRIMARY KEY, repo_uuid VARCHAR(64) NOT NULL, file_path VARCHAR(512), file_name VARCHAR(255),
    file_type VARCHAR(20), total_lines INT, version INT NOT NULL DEFAULT 1,
    add_commit VARCHAR(64), add_time DATETIME, add_committer VARCHAR(255), last_change_commit VARCHAR(64),
    last_change_time DATETIME, is_deleted TINYINT(1) NOT NULL DEFAULT 0, KEY idx_repo_path (repo_uuid, file_path)
) DEFAULT CHARSET = utf8mb4;
CREATE TABLE IF NOT EXISTS raw_file (
    id BIGINT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(64), meta_uuid VARCHAR(64) NOT NULL, repo_uuid VARCHAR(64) NOT NULL,
    file_path VARCHAR(512), file_name VARCHAR(255), file_type VARCHAR(20), total_lines INT, version INT NOT NULL,
    change_relation VARCHAR(20) NOT NULL, commit_id VARCHAR(64) NOT NULL, commit_date DATETIME, committer VARCHAR(255),
    KEY idx_repo_commit (repo_uuid, commit_id), KEY idx_meta (meta_uuid), KEY idx_repo_path (repo_uuid, file_path)
) DEFAULT CHARSET = utf8mb4;
CREATE TABLE IF NOT EXISTS meta_class (
    uuid VARCHAR(64) PRIMARY KEY, repo_uuid VARCHAR(64) NOT NULL, file_path VARCHAR(512), class_name VARCHAR(255),
    full_name TEXT, modifier VARCHAR(255), parent_uuid VARCHAR(64), content MEDIUMTEXT, begin_line INT, end_line INT,
    version INT NOT NULL DEFAULT 1, add_commit VARCHAR(64), add_time DATETIME, add_committer VARCHAR(255),
    last_change_commit VARCHAR(64), last_change_time DATETIME, is_deleted TINYINT(1) NOT NULL DEFAULT 0,
    KEY idx_repo_path (repo_uuid, file_path)
) DEFAULT CHARSET = utf8mb4;
CREATE TABLE IF NOT EXISTS raw_class (
    id BIGINT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(64), meta_uuid VARCHAR(64) NOT NULL, repo_uuid VARCHAR(64) NOT NULL,
    file_path VARCHAR(512), class_name VARCHAR(255), full_name TEXT, modifier VARCHAR(255), parent_uuid VARCHAR(64),
    content MEDIUMTEXT, begin_line INT, end_line INT, version INT NOT NULL, change_relation VARCHAR(20) NOT NULL,
    commit_id VARCHAR(64) NOT NULL, commit_date DATETIME, committer VARCHAR(255),
    KEY idx_repo_commit (repo_uuid, commit_id), KEY idx_meta (meta_uuid), KEY idx_parent (parent_uuid)
) DEFAULT CHARSET = utf8mb4;
CREATE TABLE IF NOT EXISTS meta_method (
    uuid VARCHAR(64) PRIMARY KEY, repo_uuid VARCHAR(64) NOT NULL, file_path VARCHAR(512), signature TEXT,
    full_name TEXT, modifier VARCHAR(255), parent_uuid VARCHAR(64), content MEDIUMTEXT, begin_line INT, end_line INT,
    version INT NOT NULL DEFAULT 1, add_commit VARCHAR(64), add_time DATETIME, add_committer VARCHAR(255),
    last_change_commit VARCHAR(64), last_change_time DATETIME, is_deleted TINYINT(1) NOT NULL DEFAULT 0,
    KEY idx_repo_path (repo_uuid, file_path)
) DEFAULT CHARSET = utf8mb4;
CREATE TABLE IF NOT EXISTS raw_method (
    id BIGINT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(64), meta_uuid VARCHAR(64) NOT NULL, repo_uuid VARCHAR(64) NOT NULL,
    file_path VARCHAR(512), signature TEXT, full_name TEXT, modifier VARCHAR(255), parent_uuid VARCHAR(64),
    content MEDIUMTEXT, begin_line INT, end_line INT, version INT NOT NULL, change_relation VARCHAR(20) NOT NULL,
    commit_id VARCHAR(64) NOT NULL, commit_date DATETIME, committer VARCHAR(255),
    KEY idx_repo_commit (repo_uuid, commit_id), KEY idx_meta (meta_uuid), KEY idx_parent (parent_uuid)
) DEFAULT CHARSET = utf8mb4;
CREATE TABLE IF NOT EXISTS meta_field (
    uuid VARCHAR(64) PRIMARY KEY, repo_uuid VARCHAR(64) NOT NULL, file_path VARCHAR(512), simple_name VARCHAR(255),
    full_name TEXT, modifier VARCHAR(255), simple_type VARCHAR(512), init_value TEXT, parent_uuid VARCHAR(64),
    content MEDIUMTEXT, begin_line INT, end_line INT, version INT NOT NULL DEFAULT 1, add_commit VARCHAR(64),
    add_time DATETIME, add_committer VARCHAR(255), last_change_commit VARCHAR(64), last_change_time DATETIME,
    is_deleted TINYINT(1) NOT NULL DEFAULT 0, KEY idx_repo_path (repo_uuid, file_path)
) DEFAULT CHARSET = utf8mb4;
CREATE TABLE IF NOT EXISTS raw_field (
    id BIGINT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(64), meta_uuid VARCHAR(64) NOT NULL, repo_uuid VARCHAR(64) NOT NULL,
    file_path VARCHAR(512), simple_name VARCHAR(255), full_name TEXT, modifier VARCHAR(255), simple_type VARCHAR(512),
    init_value TEXT, parent_uuid VARCHAR(64), content MEDIUMTEXT, begin_line INT, end_line INT, version INT NOT NULL,
    change_relation VARCHAR(20) NOT NULL, commit_id VARCHAR(64) NOT NULL, commit_date DATETIME, committer VARCHAR(255),
    KEY idx_repo_commit (repo_uuid, commit_id), KEY idx_meta (meta_uuid), KEY idx_parent (parent_uuid)
) DEFAULT CHARSET = utf8mb4;
CREATE TABLE IF NOT EXISTS meta_statement (
    uuid VARCHAR(64) PRIMARY KEY, repo_uuid VARCHAR(64) NOT NULL, file_path VARCHAR(512), parent_uuid VARCHAR(64),
    content MEDIUMTEXT, begin_line INT, end_line INT, version INT NOT NULL DEFAULT 1, add_commit VARCHAR(64),
    add_time DATETIME, add_committer VARCHAR(255), last_change_commit VARCHAR(64), last_change_time DATETIME,
    is_deleted TINYINT(1) NOT NULL DEFAULT 0, KEY idx_repo_path (repo_uuid, file_path)
) DEFAULT CHARSET = utf8mb4;
CREATE TABLE IF NOT EXISTS raw_statement (
    id BIGINT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(64), meta_uuid VARCHAR(64) NOT NULL, repo_uuid VARCHAR(64) NOT NULL,
    file_path VARCHAR(512), parent_uuid VARCHAR(64), content MEDIUMTEXT, begin_line INT, end_line INT,
    version INT NOT NULL, change_relation VARCHAR(20) NOT NULL, commit_id VARCHAR(64) NOT NULL, commit_date DATETIME,
    committer VARCHAR(255), KEY idx_repo_commit (repo_uuid, commit_id), KEY idx_meta (meta_uuid), KEY idx_parent (parent_uuid)
) DEFAULT CHARSET = utf8mb4;
CREATE TABLE IF NOT EXISTS meta_namespace (
    uuid VARCHAR(64) PRIMARY KEY, repo_uuid VARCHAR(64) NOT NULL, file_path VARCHAR(512), name VARCHAR(255),
    parent_uuid VARCHAR(64), content MEDIUMTEXT, begin_line INT, end_line INT, version INT NOT NULL DEFAULT 1,
    add_commit VARCHAR(64), add_time DATETIME, add_committer VARCHAR(255), last_change_commit VARCHAR(64),
    last_change_time DATETIME, is_deleted TINYINT(1) NOT NULL DEFAULT 0, KEY idx_repo_path (repo_uuid, file_path)
) DEFAULT CHARSET = utf8mb4;
CREATE TABLE IF NOT EXISTS raw_namespace (
    id BIGINT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(64), meta_uuid VARCHAR(64) NOT NULL, repo_uuid VARCHAR(64) NOT NULL,
    file_path VARCHAR(512), name VARCHAR(255), parent_uuid VARCHAR(64), content MEDIUMTEXT, begin_line INT, end_line INT,
    version INT NOT NULL, change_relation VARCHAR(20) NOT NULL, commit_id VARCHAR(64) NOT NULL, commit_date DATETIME,
    committer VARCHAR(255), KEY idx_repo_commit (repo_uuid, commit_id), KEY idx_meta (meta_uuid), KEY idx_parent (parent_uuid)
) DEFAULT CHARSET = utf8mb4;
CREATE TABLE IF NOT EXISTS meta_import (
    uuid VARCHAR(64) PRIMARY KEY, repo_uuid VARCHAR(64) NOT NULL, file_path VARCHAR(512), import_name VARCHAR(512),
    parent_uuid VARCHAR(64), begin_line INT, end_line INT, version INT NOT NULL DEFAULT 1, add_commit VARCHAR(64),
    add_time DATETIME, add_committer VARCHAR(255), last_change_commit VARCHAR(64), last_change_time DATETIME,
    is_deleted TINYINT(1) NOT NULL DEFAULT 0, KEY idx_repo_path (repo_uuid, file_path)
) DEFAULT CHARSET = utf8mb4;
CREATE TABLE IF NOT EXISTS raw_import (
    id BIGINT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(64), meta_uuid VARCHAR(64) NOT NULL, repo_uuid VARCHAR(64) NOT NULL,
    file_path VARCHAR(512), import_name VARCHAR(512), parent_uuid VARCHAR(64), begin_line INT, end_line INT,
    version INT NOT NULL, change_relation VARCHAR(20) NOT NULL, commit_id VARCHAR(64) NOT NULL, commit_date DATETIME,
    committer VARCHAR(255), KEY idx_repo_commit (repo_uuid, commit_id), KEY idx_meta (meta_uuid), KEY idx_parent (parent_uuid)
) DEFAULT CHARSET = utf8mb4;
CREATE TABLE IF NOT EXISTS meta_annotation (
    uuid VARCHAR(64) PRIMARY KEY, repo_uuid VARCHAR(64) NOT NULL, file_path VARCHAR(512), name VARCHAR(255),
    parent_uuid VARCHAR(64), content MEDIUMTEXT, begin_line INT, end_line INT, version INT NOT NULL DEFAULT 1,
    add_commit VARCHAR(64), add_time DATETIME, last_change_commit VARCHAR(64), last_change_time DATETIME,
    is_deleted TINYINT(1) NOT NULL DEFAULT 0, KEY idx_repo (repo_uuid)
) DEFAULT CHARSET = utf8mb4;
CREATE TABLE IF NOT EXISTS raw_annotation (
    id BIGINT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(64), meta_uuid VARCHAR(64) NOT NULL, repo_uuid VARCHAR(64) NOT NULL,
    file_path VARCHAR(512), name VARCHAR(255), parent_uuid VARCHAR(64), content MEDIUMTEXT, version INT NOT NULL,
    change_relation VARCHAR(20) NOT NULL, commit_id VARCHAR(64) NOT NULL, commit_date DATETIME, committer VARCHAR(255),
    KEY idx_repo_commit (repo_uuid, commit_id)
) DEFAULT CHARSET = utf8mb4;
CREATE TABLE IF NOT EXISTS meta_package (
    uuid VARCHAR(64) PRIMARY KEY, repo_uuid VARCHAR(64) NOT NULL, package_name VARCHAR(512), module_name VARCHAR(255),
    version INT NOT NULL DEFAULT 1, add_commit VARCHAR(64), last_change_commit VARCHAR(64),
    is_deleted TINYINT(1) NOT NULL DEFAULT 0, KEY idx_repo (repo_uuid)
) DEFAULT CHARSET = utf8mb4;
CREATE TABLE IF NOT EXISTS raw_package (
    id BIGINT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(64), meta_uuid VARCHAR(64) NOT NULL, repo_uuid VARCHAR(64) NOT NULL,
    package_name VARCHAR(512), version INT NOT NULL, change_relation VARCHAR(20) NOT NULL, commit_id VARCHAR(64) NOT NULL,
    commit_date DATETIME, committer VARCHAR(255), KEY idx_repo_commit (repo_uuid, commit_id)
) DEFAULT CHARSET = utf8mb4;
CREATE TABLE IF NOT EXISTS relation_statement (
    id BIGINT AUTO_INCREMENT PRIMARY KEY, repo_uuid VARCHAR(64) NOT NULL, commit_id VARCHAR(64),
    statement_uuid VARCHAR(64), related_uuid VARCHAR(64), KEY idx_repo (repo_uuid)
) DEFAULT CHARSET = utf8mb4;
CREATE TABLE IF NOT EXISTS tracker_repo (
    id BIGINT AUTO_INCREMENT PRIMARY KEY, repo_uuid VARCHAR(64) NOT NULL, branch VARCHAR(255), KEY idx_repo (repo_uuid)
) DEFAULT CHARSET = utf8mb4;
CREATE TABLE IF NOT EXISTS method_call (
    id BIGINT AUTO_INCREMENT PRIMARY KEY, repo_uuid VARCHAR(64) NOT NULL, commit_id VARCHAR(64), caller_uuid VARCHAR(64),
    callee_name VARCHAR(512), KEY idx_repo (repo_uuid)
) DEFAULT CHARSET = utf8mb4;
