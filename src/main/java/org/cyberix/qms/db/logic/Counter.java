/*
 * Describes a named counter tied to a product id, with a value type and a protocol type held as
 * enums. The value type can also be written and read as an integer code through setType and
 * getType, which convert through ValueType. The enum getter and the int pair share one field.
 */
package org.cyberix.qms.db.logic;

import java.io.Serializable;

import org.cyberix.qms.common.ProtocolType;
import org.cyberix.qms.common.ValueType;
import org.cyberix.qms.db.common.IDObject;

public class Counter implements IDObject,Serializable{

    private long id;
    private String name;
    private long productId;
    private ValueType valueType;
    private ProtocolType protocolType;

    /**
     * Leaves both enum fields null, along with -1 ids and a null name.
     */
    public Counter() {
        this(-1,null,-1, null,null);
    }

    public Counter(String name, long productId, ValueType valueType, ProtocolType protocolType) {
        this(-1,name,productId, valueType,protocolType);
    }

    public Counter(long id, String name, long productId, ValueType valueType, ProtocolType protocolType) {
        this.id = id;
        this.name = name;
        this.productId = productId;
        this.valueType = valueType;
        this.protocolType= protocolType;
    }

    /** id
     * Устанавливает id */
    @Override
    public void setId(long id) {
        this.id = id;
    }

    /** name
     * Устанавливает name */
    public void setName(String name) {
        this.name = name;
    }

    /** productId
     * Устанавливает productId */
    public void setProductId(long productId) {
        this.productId = productId;
    }

    public ValueType getValueType() {
        return valueType;
    }

    /**
     * Stores the enum that ValueType.getByCode returns for the code, so getType afterwards reports
     * that enum's code.
     */
    public void setType(int type) {
        this.valueType = ValueType.getByCode(type);
    }

    /** id
     * Получает id */
    public long getId() {
        return id;
    }

    /** name
     * Получает name */
    public String getName() {
        return name;
    }

    /** productId
     * Получает productId */
    public long getProductId() {
        return productId;
    }

    /**
     * Requires a value type to be set first. The no-argument constructor leaves it null, and
     * calling getCode on null throws NullPointerException.
     */
    public int getType() {
        return valueType.getCode();
    }

    public void setProtocolType(ProtocolType protocolType) {
        this.protocolType = protocolType;
    }

    public ProtocolType getProtocolType() {
        return this.protocolType;
    }
}
