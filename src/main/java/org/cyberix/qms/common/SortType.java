package org.cyberix.qms.common;

/**
 * Maps a request key to an ORDER BY fragment, for example "on_popup" to "rating DESC". UNKNOWN
 * carries an empty fragment.
 */
public enum SortType {
    ON_SOFTWARE_VERSION("on_version","software_version"),
    ON_PRODUCT_TYPE("on_product","product_type"),
    ON_GROUP_NAME("on_group","group_name"),
    ON_NAME("on_name","short_name"),
    ON_LAST_SESSION("on_last_session","last_session DESC"),
    ON_LAST_ALARM_SESSION("on_last_alarm_session","last_alarm_session DESC"),
    ON_IP("on_ip","ip"),
    ON_RATING("on_popup","rating DESC"),
    UNKNOWN("unknown","");

    String type;
    String field;

    SortType(String type, String field) {
        this.type = type;
        this.field = field;
    }

    /**
     * Null is rejected with IllegalArgumentException. A key that matches nothing gives UNKNOWN.
     */
    public static SortType getType(String type){
        if(type == null){
            throw new IllegalArgumentException("Illegal argument type");
        }
        for (SortType sortType : SortType.values()) {
            if(sortType.toString().equals(type)) {
                return sortType;
            }
        }
        return UNKNOWN;
    }

    public String toString(){
        return type;
    }

    public String getField(){
        return field;
    }
}
