/*
 * Demo-package subclass of the base receiver that declares no members of its own.
 */
package jp.fentaria.firecorps.demo;

import jp.fentaria.firecorps.gcm.BaseGcmBroadcastReceiver;

public class GcmBroadcastReceiver extends BaseGcmBroadcastReceiver{
}
