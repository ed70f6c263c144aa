/*
 * Integer tags for four keyboard keys, numbered from 1000, plus a keyboard size of 206.
 */
package com.sellator.docs.components;

public class Constants {
    public static final int KB_ZERO_TAG = 1000;
    public static final int KB_DOT_TAG = 1001;
    public static final int KB_DASH_TAG = 1002;
    public static final int KB_RETURN_TAG = 1003;

    public static final int KB_SIZE = 206;
}
