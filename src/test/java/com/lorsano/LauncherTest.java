/*
 * Checks that the package's launch intent points at LoginActivity, and that the opened activity
 * shows the email field, the password field and a sign-in button labelled Iniciar sesión, with the
 * login form visible.
 */
package com.lorsano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherShowsTheSignInForm() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.lorsano");
        // The launcher entry decides this component, so a different launcher activity fails here
        // before any view is looked up.
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        EditText email = activity.findViewById(R.id.email);
        EditText password = activity.findViewById(R.id.password);
        Button signIn = activity.findViewById(R.id.email_sign_in_button);
        assertTrue(email.isShown() && password.isShown() && signIn.isShown());
        assertEquals("Iniciar sesión", signIn.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_form).getVisibility());
    }
}
