/*
 * Writes collections of values: putMultipleValues reports a ResponseObj, and putBatchValues
 * returns nothing.
 */
package org.cyberix.qms.db.engine;

import java.util.Collection;

import org.cyberix.qms.responce.ResponseObj;

public interface QueueStorage<T> {
    // запись в очередь
    ResponseObj putMultipleValues(Collection<T> values);
    void putBatchValues(Collection<T> values);
}
