/*
 * Robolectric tests of LoginActivity against the server from Panel.start(). open() waits until the
 * start-up step has either shown the form or finished the activity. Only
 * startSignsInWithTheSavedAccount saves an account first, so the other tests begin with the form.
 * The tests check the Intents that are started, the field errors, the saved preferences and the
 * server's request count.
 */
package com.lorsano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.net.HttpClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import panel.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Only emptyFieldsShowTheirErrorsAndSendNothing reads its request list directly.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = Panel.start();
    }

    private LoginActivity open() throws InterruptedException {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // the start asks the config host, then signs in with the saved account
        assertTrue(Panel.waitUntil(() -> activity.formView.getVisibility() == View.VISIBLE
                && activity.progressView.getVisibility() == View.GONE || activity.isFinishing()));
        return activity;
    }

    private void type(LoginActivity activity, String user, String password) {
        activity.emailField.setText(user);
        activity.passwordField.setText(password);
    }

    @Test
    public void startSignsInWithTheSavedAccount() throws Exception {
        Panel.saveAccount(Panel.USER, Panel.PASSWORD);
        // A stale base URL is set first, to prove that start-up replaces it with the one read from
        // the config host.
        HttpClient.baseUrl = "http://stale.example/";
        LoginActivity activity = open();
        assertTrue(Panel.requests(server, "config.example/panel.txt") > 0);
        assertEquals("http://api.example:58000/", HttpClient.baseUrl);
        assertTrue(activity.isFinishing());
        // After signing in, the activity opens MenuActivity and finishes itself.
        assertEquals(MenuActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signInSavesTheAccountAndOpensTheMenu() throws Exception {
        LoginActivity activity = open();
        type(activity, Panel.USER, Panel.PASSWORD);
        activity.signInButton.performClick();
        assertTrue(Panel.waitUntil(activity::isFinishing));
        assertEquals(MenuActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        android.content.SharedPreferences prefs = activity.getSharedPreferences("", Context.MODE_PRIVATE);
        assertEquals(Panel.USER, prefs.getString("username", ""));
        // The saved account holds the server's JSON reply, including its welcome message.
        assertTrue(prefs.getString("account", "").contains("\"message\":\"Bienvenido demo\""));
    }

    @Test
    public void keyboardDoneActionSignsIn() throws Exception {
        LoginActivity activity = open();
        type(activity, Panel.USER, Panel.PASSWORD);
        // The keyboard action signs in just as the button does.
        activity.passwordField.onEditorAction(100);
        assertTrue(Panel.waitUntil(activity::isFinishing));
    }

    @Test
    public void emptyFieldsShowTheirErrorsAndSendNothing() throws Exception {
        LoginActivity activity = open();
        // All server requests are counted here, so any request the form sends would show up in the
        // later comparison.
        int before = server.requests.size();
        type(activity, Panel.USER, "");
        activity.signInButton.performClick();
        // The password is checked first and gets its error even though the user name is filled in.
        assertEquals(activity.getString(R.string.error_invalid_password), activity.passwordField.getError().toString());
        type(activity, "", Panel.PASSWORD);
        activity.signInButton.performClick();
        // With the password filled in and the user empty, the user field gets the error and the
        // password's earlier error is cleared.
        assertEquals(activity.getString(R.string.error_field_required), activity.emailField.getError().toString());
        assertNull(activity.passwordField.getError());
        // The short sleep gives any stray request time to reach the server before the count is
        // compared.
        Thread.sleep(200);
        assertEquals(before, server.requests.size());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void wrongPasswordShowsTheErrorAndTheFormAgain() throws Exception {
        LoginActivity activity = open();
        type(activity, Panel.USER, "wrong");
        activity.signInButton.performClick();
        // The error is set when the server's reply arrives, so the test polls for it.
        assertTrue(Panel.waitUntil(() -> activity.passwordField.getError() != null));
        assertEquals(activity.getString(R.string.error_incorrect_password), activity.passwordField.getError().toString());
        // After the failure the form is shown again instead of the progress view.
        assertEquals(View.VISIBLE, activity.formView.getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void privacyLinkShowsTheNoticeUntilItsButton() throws Exception {
        LoginActivity activity = open();
        activity.findViewById(R.id.privacidad).performClick();
        // The notice is an AlertDialog; the test waits until it is showing.
        assertTrue(Panel.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("Solo guardamos su usuario"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Panel.waitUntil(() -> true);
        // The positive button closes the notice.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void helpLinkOpensTheWebPage() throws Exception {
        LoginActivity activity = open();
        activity.findViewById(R.id.ayuda).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Help opens the page in a browser through an ACTION_VIEW Intent.
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.getData().toString().startsWith("https://www.facebook.com/"));
    }
}
