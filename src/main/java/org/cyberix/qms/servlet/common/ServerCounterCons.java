/*
 * String keys for a counter's name, meaning, device, value, counter and aggregation types and its
 * maximum aggregation time. As compile-time constants they are inlined into callers, so callers
 * must be recompiled after a change.
 */
package org.cyberix.qms.servlet.common;

public final class ServerCounterCons {
    public static final String COUNTER = "counter";
    public static final String NAME = "name";
    public static final String MEANING = "meaning";
    public static final String AGGREGATION_MAX_TIME = "aggregation_max_time";
    public static final String DEVICE_TYPE = "device_type";
    public static final String VALUE_TYPE = "value_type";
    public static final String COUNTER_TYPE = "counter_type";
    public static final String AGGREGATION = "aggregation";
}
