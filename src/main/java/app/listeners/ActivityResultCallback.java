/*
 * Carries an activity result's request code and intent across an asynchronous API call, so that
 * when the call finishes its result goes back to the main activity together with them.
 */
package app.listeners;

import android.content.Intent;

import com.daldelix.majiang3.MainActivity;

import net.ApiClient;
import net.ApiResult;

public final class ActivityResultCallback implements ApiClient.Callback {
    public final MainActivity activity;
    public final Intent data;
    public final int requestCode;

    public ActivityResultCallback(MainActivity activity, int requestCode, Intent data) {
        this.activity = activity;
        this.requestCode = requestCode;
        this.data = data;
    }

    @Override
    public final void onResult(ApiResult result) {
        MainActivity.callOnModelKeyResult(this.activity, this.requestCode, this.data, result);
    }
}
