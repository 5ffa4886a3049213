/*
 * Classifies devices by product name, pairing each type with a product-name pattern and an
 * application type. getApplicationCode returns that application type's code.
 */
package org.cyberix.qms.servlet.common;

public enum DeviceType {

    NV10("NV10.*", ApplicationType.LINUX_PLUGIN),
    NV31("NV31.*", ApplicationType.ANDROID_APPLICATION),
    NV30("NV30.*", ApplicationType.LINUX_PLUGIN),
    TC("TC.*", ApplicationType.UNKNOWN),
    UNKNOWN("UNKNOWN", ApplicationType.UNKNOWN);

    String productRegexp;
    ApplicationType applicationType;

    private DeviceType(String regexp, ApplicationType applicationType) {
        this.productRegexp = regexp;
        this.applicationType = applicationType;
    }

    public int getApplicationCode() {
        return applicationType.getCode();
    }

    /**
     * Case-insensitive on the argument, since it is uppercased before being compared with the
     * constant names. For example, "nv30" gives NV30, and anything unmatched gives UNKNOWN.
     */
    public static DeviceType getTypeByName(String name) {
        for (DeviceType deviceType : values()) {
            if (deviceType.toString().equals(name.toUpperCase())) {
                return deviceType;
            }
        }
        return UNKNOWN;
    }

    public String getProductRegexp() {
        return productRegexp;
    }

    /**
     * Hyphens and whitespace are removed and the text is uppercased before the patterns are tried
     * in declaration order. For example, "nv-10 box" becomes "NV10BOX" and matches NV10, while a
     * name that fits no pattern gives UNKNOWN.
     */
    public static DeviceType getTypeByProductName(String product_name) {
        product_name = product_name.replaceAll("-", "");
        product_name = product_name.replaceAll("\\s", "");
        product_name = product_name.toUpperCase();

        for (DeviceType deviceType : values()) {
            if (product_name.matches(deviceType.getProductRegexp())) {
                return deviceType;
            }
        }
        return UNKNOWN;
    }
}
