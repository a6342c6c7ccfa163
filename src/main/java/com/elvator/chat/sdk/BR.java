package com.elvator.chat.sdk;

/**
 * Ids of the data-binding variables.
 */
public class BR {
    public static final int _all = 0;

    public static final int bean = 1;
}
