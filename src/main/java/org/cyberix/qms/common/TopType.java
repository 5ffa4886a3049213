package org.cyberix.qms.common;

public enum TopType {
    TOP_10(10),
    TOP_25(25),
    TOP_50(50),
    UNKNOWN(10);

    private int size;

    TopType(int size){
        this.size = size;
    }

    /**
     * Substrings are tested in the order 10, 25, 50, so "top_100" yields TOP_10. Null and
     * unmatched input give UNKNOWN, which also has size 10.
     */
    public static TopType getType(String type){
        if(type == null){
            return UNKNOWN;
        }
        if(type.contains("10")){
            return TOP_10;
        }
        if(type.contains("25")){
            return TOP_25;
        }
        if(type.contains("50")){
            return TOP_50;
        }else{
            return UNKNOWN;
        }
    }

    public int getSize() {
        return size;
    }
}
