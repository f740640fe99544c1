/*
 * Defers a string lookup in SharedPreferences: the constructor captures the preferences, key and
 * fallback, and each call() reads the value stored at that moment, or the fallback when the key is
 * absent.
 */
package unnamed;

import android.content.SharedPreferences;

import java.util.concurrent.Callable;

public final class StringPreferenceCallable implements Callable {

    public final SharedPreferences preferences;
    public final String key;
    public final String defaultValue;

    public StringPreferenceCallable(SharedPreferences sharedPreferences, String key, String defaultValue) {
        this.preferences = sharedPreferences;
        this.key = key;
        this.defaultValue = defaultValue;
    }

    @Override
    public final Object call() {
        return this.preferences.getString(this.key, this.defaultValue);
    }
}
