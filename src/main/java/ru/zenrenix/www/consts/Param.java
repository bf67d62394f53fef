/*
 * Defines constant string item keys and integer request codes for parks and border.
 */
package ru.zenrenix.www.consts;

public class Param {

    public static final String CM_ITEM_PARKS = "cm_parks";
    public static final String CM_ITEM_BORDER = "cm_border";

    public static final int CM_REQUEST_PARKS  = 1;
    public static final int CM_REQUEST_BORDER = 2;

}
