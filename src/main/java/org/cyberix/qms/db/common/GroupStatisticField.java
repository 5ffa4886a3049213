package org.cyberix.qms.db.common;

/**
 * Constants are lower-case, so name() returns them as written, for example "all_count".
 */
public enum GroupStatisticField {
    id,
    group_id,
    server_time,
    alarm,
    active,
    all_count;
}
