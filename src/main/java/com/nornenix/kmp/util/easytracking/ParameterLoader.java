/*
 * Supplies the tracker's account key and dispatch period by key, with null or a default for
 * missing values.
 */
package com.nornenix.kmp.util.easytracking;

/**
 * Source of the tracker's parameters.
 */
public interface ParameterLoader {
    /**
     * @return the value, or null when it is not set
     */
    String getString(String key);

    int getInt(String key, int defaultValue);
}
