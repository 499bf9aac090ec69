-- Tables read and written by dashboardDetailsRepository and GraphsDetailsRepository.
-- filters and group_by hold JSON text; an absent value is stored as ''.
CREATE TABLE IF NOT EXISTS dashboards (
    user_id               TEXT NOT NULL,
    dashboard_id          TEXT PRIMARY KEY,
    dashboard_name        TEXT NOT NULL,
    dashboard_description TEXT NOT NULL
);

CREATE TABLE IF NOT EXISTS graphs (
    graph_id                 TEXT PRIMARY KEY,
    dashboard_id             TEXT NOT NULL,
    graph_name               TEXT NOT NULL,
    graph_type               TEXT NOT NULL,
    default_time_range       TEXT,
    refresh_interval_seconds INTEGER,
    settings                 TEXT
);

CREATE TABLE IF NOT EXISTS graph_series (
    series_id        TEXT PRIMARY KEY,
    graph_id         TEXT NOT NULL,
    metric_id        TEXT NOT NULL,
    metric_type      TEXT NOT NULL,
    metric_name      TEXT NOT NULL,
    query_expression TEXT,
    filters          TEXT,
    group_by         TEXT,
    aggregation      TEXT,
    y_axis_position  TEXT NOT NULL
);
