package org.cyberix.qms.db.common;

/**
 * Constants are lower-case, so name() returns them as written, for example "value_type".
 */
public enum CounterField {
    id,
    name,
    product_id,
    value_type,
    protocol_type;
}
