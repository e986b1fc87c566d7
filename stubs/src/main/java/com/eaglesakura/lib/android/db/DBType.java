/*
 * Stand-in for the com.eaglesakura library's DBType (no registry serves that library).
 */
package com.eaglesakura.lib.android.db;

public enum DBType {
    Read, Write, ReadWrite
}
