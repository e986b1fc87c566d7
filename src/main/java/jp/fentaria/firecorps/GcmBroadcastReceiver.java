package jp.fentaria.firecorps;

import jp.fentaria.firecorps.gcm.BaseGcmBroadcastReceiver;

/**
 * GCMの受信を行う
 */

public class GcmBroadcastReceiver extends BaseGcmBroadcastReceiver {

}
