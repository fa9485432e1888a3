package com.lanretec.vvm.engine;

/**
 * This class helps to manage product variants customized for specific brands
 */
public class Variants {
    /**
     * Returns the value of the variant with the given index.
     *
     * @param nId variant index
     * @return the variant value, or an empty string if the variant is not defined
     */
    public static String getVariant(int nId) {
        // Unknown indexes give an empty string, never null, so callers may call length() directly.
        switch (nId) {
        case 0:
            return "3.45.37";

        case 1:
            return "PA";

        case 2:
            return "1.00";
        case 3:
            return "khrtf245e";
        default:
            // variant not defined
            return "";
        }
    }
}
