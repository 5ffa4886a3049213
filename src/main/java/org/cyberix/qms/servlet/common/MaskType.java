package org.cyberix.qms.servlet.common;

import java.util.NoSuchElementException;

public enum MaskType {

    MASK_0(0, "0.0.0.0"),
    MASK_1(1, "128.0.0.0"),
    MASK_2(2, "192.0.0.0"),
    MASK_3(3, "224.0.0.0"),
    MASK_4(4, "240.0.0.0"),
    MASK_5(5, "248.0.0.0"),
    MASK_6(6, "252.0.0.0"),
    MASK_7(7, "254.0.0.0"),
    MASK_8(8, "255.0.0.0"),
    MASK_9(9, "255.128.0.0"),
    MASK_10(10, "255.192.0.0"),
    MASK_11(11, "255.224.0.0"),
    MASK_12(12, "255.240.0.0"),
    MASK_13(13, "255.248.0.0"),
    MASK_14(14, "255.252.0.0"),
    MASK_15(15, "255.254.0.0"),
    MASK_16(16, "255.255.0.0"),
    MASK_17(17, "255.255.128.0"),
    MASK_18(18, "255.255.192.0"),
    MASK_19(19, "255.255.224.0"),
    MASK_20(20, "255.255.240.0"),
    MASK_21(21, "255.255.248.0"),
    MASK_22(22, "255.255.252.0"),
    MASK_23(23, "255.255.254.0"),
    MASK_24(24, "255.255.255.0"),
    MASK_25(25, "255.255.255.128"),
    MASK_26(26, "255.255.255.192"),
    MASK_27(27, "255.255.255.224"),
    MASK_28(28, "255.255.255.240"),
    MASK_29(29, "255.255.255.248"),
    MASK_30(30, "255.255.255.252"),
    MASK_31(31, "255.255.255.254"),
    MASK_32(32, "255.255.255.255");

    private int bitNumber;
    private String mask;

    private MaskType(int bits, String mask) {
        this.bitNumber = bits;
        this.mask = mask;
    }

    public int getBitNumber() {
        return bitNumber;
    }

    public String getMask() {
        return mask;
    }

    public static MaskType getMaskType(String param) {
        if (param == null || param.isEmpty()) {
            throw new IllegalArgumentException("Illegal argument param\t");
        }
        // Integer.parseInt throws NumberFormatException for text such as "24a" before any lookup,
        // while "24" resolves to MASK_24 with mask 255.255.255.0.
        int bits = Integer.parseInt(param);
        // A linear scan over 33 constants; since bit numbers run 0..32 in declaration order, each
        // ordinal equals its bit number.
        for (MaskType type : MaskType.values()) {
            if (bits == type.getBitNumber()) {
                return type;
            }
        }

        // Reached only for numbers outside 0..32, such as 33 or -1.
        throw new NoSuchElementException("No such mask type with bits number: " + bits + "\t");
    }
}
