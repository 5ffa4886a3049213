/*
 * Holds one exclusion entry: a URL pattern, an int type code and a database id. The two-argument
 * constructor starts the id at -1, and only setId changes it afterwards; url and type are fixed
 * once built.
 */
package org.cyberix.qms.db.logic;

import java.io.Serializable;

import org.cyberix.qms.db.common.IDObject;

/**
 * Строка таблицы black_list: шаблон url (с * и ?) и код протокола
 */
public class BlackUrl implements IDObject, Serializable {

    private long id;
    private String url;
    private int type;

    public BlackUrl(String url, int type) {
        this(-1, url, type);
    }

    public BlackUrl(long id, String url, int type) {
        this.id = id;
        this.url = url;
        this.type = type;
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public int getType() {
        return type;
    }
}
