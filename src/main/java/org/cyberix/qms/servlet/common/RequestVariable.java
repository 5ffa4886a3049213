/*
 * Names the 27 operations a request can ask for, as bare constants with no fields or methods.
 * Enum.valueOf lookups by name are case-sensitive.
 */
package org.cyberix.qms.servlet.common;

public enum RequestVariable {
    GET_GRAPH,
    LOAD_FILE,
    GET_DUMP,
    GET_PIE_GRAPH,
    GET_BAR_GRAPH,
    RENAME,
    GROUPS,
    DEVICES,
    SEARCH,
    DELETE_FROM_GROUPS,
    SWAP,
    INSERT_POOL,
    CHANGE_GROUP,
    GROUP_GRAPH,
    GET_CSV,
    DEVICE_ACTIVITY_GRAPH,
    AVAILABLE_COUNTERS,
    DEVICE_INFO,
    GET_TABLE_DATA,
    SET_AGR_TYPE,
    SET_TIME,
    INSERT,
    UPDATE,
    EDIT,
    DELETE,
    RESTORE,
    SHOW_FILE
}
