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
