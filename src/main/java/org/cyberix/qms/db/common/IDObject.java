package org.cyberix.qms.db.common;

/**
 * A single-method contract that accepts a long id; no range is checked here.
 */
public interface IDObject {
    /*
    умеет устанавливать значение поля id у объекта
     */
    public void setId(long id);
}
