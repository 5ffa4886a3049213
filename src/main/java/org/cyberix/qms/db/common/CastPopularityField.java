package org.cyberix.qms.db.common;

/**
 * Constants are lower-case, so name() returns them as written, for example "sec_count".
 */
public enum CastPopularityField {
    id,
    count_time,
    cast_id,
    protocol_type,
    sec_count;
}
