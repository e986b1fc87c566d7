/*
 * Wraps one private SharedPreferences file with a typed field accessor for each user preference
 * key, each carrying its default value. A fluent editor class uses the same keys for batched
 * writes. The file name is the context's class name plus "_UserPreference", so instances built
 * from the same context class share one file. Each read accessor returns a field object, and
 * values are fetched or stored through that field.
 */
package jp.fentaria.firecorps.db;

import android.content.Context;
import android.content.SharedPreferences;

import org.androidannotations.api.sharedpreferences.BooleanPrefEditorField;
import org.androidannotations.api.sharedpreferences.BooleanPrefField;
import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.LongPrefEditorField;
import org.androidannotations.api.sharedpreferences.LongPrefField;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import org.androidannotations.api.sharedpreferences.StringPrefEditorField;
import org.androidannotations.api.sharedpreferences.StringPrefField;

public final class UserPreference_ extends SharedPreferencesHelper {
    public UserPreference_(Context context) {
        // MODE_PRIVATE limits the file to this app's own user id.
        super(context.getSharedPreferences(getLocalClassName(context) + "_UserPreference", context.MODE_PRIVATE));
    }

    public UserPreferenceEditor_ edit() {
        return new UserPreferenceEditor_(getSharedPreferences());
    }

    private static String getLocalClassName(Context context) {
        String packageName = context.getPackageName();
        String className = context.getClass().getName();
        int packageLen = packageName.length();
        // The prefix is stripped only when the class name starts with the package name followed by
        // a dot. For package "jp.fentaria.firecorps" and class "jp.fentaria.firecorps.App" this
        // returns "App", giving the file "App_UserPreference"; a class in another package keeps
        // its full name.
        if (!className.startsWith(packageName) || className.length() <= packageLen || className.charAt(packageLen) != '.') {
            return className;
        }
        return className.substring(packageLen + 1);
    }

    public StringPrefField gcmToken() {
        return stringField("gcmToken", "");
    }

    public BooleanPrefField sharedMyLocation() {
        // Location sharing is on unless it has been explicitly turned off.
        return booleanField("sharedMyLocation", true);
    }

    public StringPrefField userId() {
        return stringField("userId", "");
    }

    public StringPrefField userEmail() {
        return stringField("userEmail", "");
    }

    public StringPrefField apiToken() {
        // Setting.isLogin reads the empty default as logged out.
        return stringField("apiToken", "");
    }

    public StringPrefField notificationSound() {
        return stringField("notificationSound", "");
    }

    public LongPrefField missionUpdateSpanMS() {
        // Defaults to 60,000 ms, one minute, for the mission update span.
        return longField("missionUpdateSpanMS", 60000L);
    }

    public StringPrefField lastReplyIncidentId() {
        return stringField("lastReplyIncidentId", "");
    }

    public BooleanPrefField initialized() {
        return booleanField("initialized", false);
    }

    public BooleanPrefField ippanOnly() {
        // Stays false until Setting.updateIppanMode stores a value.
        return booleanField("ippanOnly", false);
    }

    public StringPrefField userPhoneNumber() {
        return stringField("userPhoneNumber", "");
    }

    /**
     * Editor built on the same SharedPreferences. Each method returns a field whose setter chains
     * back to this editor, and its key strings match the read accessors above so that edits are
     * visible through them.
     */
    public static final class UserPreferenceEditor_ extends EditorHelper<UserPreferenceEditor_> {
        UserPreferenceEditor_(SharedPreferences sharedPreferences) {
            super(sharedPreferences);
        }

        public StringPrefEditorField<UserPreferenceEditor_> gcmToken() {
            return stringField("gcmToken");
        }

        public BooleanPrefEditorField<UserPreferenceEditor_> sharedMyLocation() {
            return booleanField("sharedMyLocation");
        }

        public StringPrefEditorField<UserPreferenceEditor_> userId() {
            return stringField("userId");
        }

        public StringPrefEditorField<UserPreferenceEditor_> userEmail() {
            return stringField("userEmail");
        }

        public StringPrefEditorField<UserPreferenceEditor_> apiToken() {
            return stringField("apiToken");
        }

        public StringPrefEditorField<UserPreferenceEditor_> notificationSound() {
            return stringField("notificationSound");
        }

        public LongPrefEditorField<UserPreferenceEditor_> missionUpdateSpanMS() {
            return longField("missionUpdateSpanMS");
        }

        public StringPrefEditorField<UserPreferenceEditor_> lastReplyIncidentId() {
            return stringField("lastReplyIncidentId");
        }

        public BooleanPrefEditorField<UserPreferenceEditor_> initialized() {
            return booleanField("initialized");
        }

        public BooleanPrefEditorField<UserPreferenceEditor_> ippanOnly() {
            return booleanField("ippanOnly");
        }

        public StringPrefEditorField<UserPreferenceEditor_> userPhoneNumber() {
            return stringField("userPhoneNumber");
        }
    }
}
