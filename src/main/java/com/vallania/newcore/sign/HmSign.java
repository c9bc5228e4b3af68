package com.vallania.newcore.sign;

public class HmSign {

    /**
     * Lower-case hex text of the bytes, two digits each.
     */
    public static String bytes2Hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }
}
