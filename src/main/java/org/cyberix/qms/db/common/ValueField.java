package org.cyberix.qms.db.common;

/**
 * Constants are lower-case, so name() returns them as written, for example "server_time".
 */
public enum ValueField {
    dev_id,
    cast_id,
    counter_id,
    channel,
    subsystem,
    time_start,
    time_end,
    server_time,
    value;
}
