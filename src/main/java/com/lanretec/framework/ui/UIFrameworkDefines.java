/*
 * Shared constants: two identifier strings, an unknown view id of 0, and positive and negative
 * command codes.
 */
package com.lanretec.framework.ui;

public class UIFrameworkDefines
{
    public static final String IDENTIFIER_APP = "THEAPP";
    public static final String IDENTIFIER_ENGINE = "THEENGINE";
    public static final int VIEW_ID_UNKNOWN = 0;
    public static final int COMMAND_NEGATIVE = 419585;
    public static final int COMMAND_POSITIVE = 419586;
}
