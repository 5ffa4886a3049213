/*
 * Holds a product name and its database id; the one-argument constructor starts the id at -1, and
 * only setId changes it afterwards.
 */
package org.cyberix.qms.db.logic;

import java.io.Serializable;

import org.cyberix.qms.db.common.IDObject;

public class Product implements IDObject, Serializable {

    private long id;
    private String name;

    public Product(String name) {
        this(-1, name);
    }

    public Product(long id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
