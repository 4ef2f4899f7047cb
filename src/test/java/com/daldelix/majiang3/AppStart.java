/*
 * Runs the app against two local stub servers and prints what a user first sees. The servers start
 * first, and their URLs go where the app reads its backend and advice settings. Only then is the
 * login activity built, so its first screen already uses them. Screen text is printed twice: once
 * for the dialog shown at launch, and once for the content after that dialog's positive button is
 * pressed.
 */
package com.daldelix.majiang3;

import android.app.Dialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.daldelix.majiang3.ui.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.AdvisorStub;
import stubs.BackendStub;

/**
 * The start command (README): starts the backend and advice stand-ins on 127.0.0.1, points the app
 * at them, launches the launcher activity in Robolectric and prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The port comes from the backend.port system property, or 0 when the property is unset.
        // The URL that is printed and stored is always taken back from backend.url().
        BackendStub backend = BackendStub.start(Integer.getInteger("backend.port", 0));
        AdvisorStub advisor = AdvisorStub.start(Integer.getInteger("advisor.port", 0), "demo-key");
        TestSupport.pointBackendAt(backend.url());
        // Written with commit, not apply, so the advice URL and key are already stored when the
        // activity is built on the next lines.
        TestSupport.app().getSharedPreferences("satori_guangdong_ai", 0).edit()
                .putString("api_url", advisor.url()).putString("api_key", "demo-key").commit();
        System.out.println("backend stand-in: " + backend.url() + "\nadvice stand-in:  " + advisor.url());

        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        // Right after setup, the launch dialog is the most recently shown dialog. It is later cast
        // to the appcompat AlertDialog to reach its positive button.
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("== " + login.get().getClass().getSimpleName() + " shows a dialog ==");
        System.out.println(TestSupport.screenText(dialog.getWindow().getDecorView()));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> true);
        System.out.println("== after 同意 ==");
        System.out.println(TestSupport.screenText(login.get().findViewById(android.R.id.content)));
        backend.stop();
        advisor.stop();
    }
}
