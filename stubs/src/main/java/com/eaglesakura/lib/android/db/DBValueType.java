/*
 * Stand-in for the com.eaglesakura library's DBValueType (no registry serves that library).
 */
package com.eaglesakura.lib.android.db;

public enum DBValueType {
    Text, Integer
}
