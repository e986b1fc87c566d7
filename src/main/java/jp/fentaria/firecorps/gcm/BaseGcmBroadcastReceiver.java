/*
 * Declares an empty class with no fields, constructors or methods of its own.
 */
package jp.fentaria.firecorps.gcm;

public class BaseGcmBroadcastReceiver{}
