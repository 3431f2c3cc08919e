-- Schema of the code tracker scan service, applied at start-up; every table is keyed by repo_uuid.

-- scan records

-- tracked elements: meta_* (one row per element) and raw_* (one row per recorded change)
