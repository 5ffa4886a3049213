package org.cyberix.qms.common;

public enum HitMode {
    OVER("over"),
    AFTER("after"),
    BEFORE("before");
    
    private String type;
    
    HitMode(String type) {
        this.type = type;
    }

    /**
     * Matches "over" and "after" case-sensitively. Any other string yields BEFORE, and null throws
     * NullPointerException.
     */
    public static HitMode getHitMode(String mode) {
        if(mode.equals(OVER.toString())) {
            return OVER;
        }
        else {
            if(mode.equals(AFTER.toString())) {
                return AFTER;
            }
            else {
                return BEFORE;
            }
        }
    }

    public String toString() {
        return type;
    }
}
