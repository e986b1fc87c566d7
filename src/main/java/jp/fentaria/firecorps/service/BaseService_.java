/*
 * Offers a static intent() factory whose IntentBuilder_ builds intents aimed at the BaseService_
 * class, so callers can start this service through the ServiceIntentBuilder API.
 */
package jp.fentaria.firecorps.service;

import android.content.Context;

import org.androidannotations.api.builder.ServiceIntentBuilder;

public final class BaseService_ extends BaseService {

    public static BaseService_.IntentBuilder_ intent(Context context) {
        return new BaseService_.IntentBuilder_(context);
    }

    public static class IntentBuilder_
            extends ServiceIntentBuilder<BaseService_.IntentBuilder_> {

        public IntentBuilder_(Context context) {
            super(context, BaseService_.class);
        }

    }

}
