/*
 * Stand-in for the com.eaglesakura library's JsonModel (no registry serves that library):
 * an empty base class that adds no bean property.
 */
package com.eaglesakura.lib.android.game.util;

public class JsonModel {
}
