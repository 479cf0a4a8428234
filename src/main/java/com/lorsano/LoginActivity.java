/*
 * Login screen that resolves the server address, can sign in with saved credentials, and otherwise
 * checks what the user types before signing in. onCreate wires up the form and keeps the window
 * immersive. It then fetches a configuration URL whose body becomes HttpClient.baseUrl, and only
 * after that tries the stored username and password. signIn calls player_api.php; on status 200 it
 * saves the credentials and the parsed account in shared preferences and moves to MenuActivity,
 * and on any other status it puts an error on the password field. showProgress swaps the form and
 * the spinner during the request.
 */
package com.lorsano;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.lorsano.model.AccountInfo;

import app.ui.LoginPrivacyNotifier;
import app.net.HttpClient;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;

import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * A login screen that offers login via username/password.
 */
public class LoginActivity extends AppCompatActivity {
    /**
     * The form views are looked up once in onCreate and read by the static attemptLogin and by
     * showProgress, so both need onCreate to have run first.
     */
    public View progressView;
    public View formView;
    public View formButtonsView;
    public EditText emailField;
    public EditText passwordField;
    public Button signInButton;
    /**
     * The SDK level is cached in onCreate. It stays 0 before that, which keeps
     * onWindowFocusChanged from hiding the system bars.
     */
    public int sdkVersion;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_login);
        formView = findViewById(R.id.login_form);
        formButtonsView = findViewById(R.id.login_form_buttons);
        progressView = findViewById(R.id.login_progress);
        emailField = findViewById(R.id.email);
        passwordField = findViewById(R.id.password);
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Login fires for editor action id 100 or for IME_NULL, which is what the Enter
                // key sends. Returning true consumes the event.
                if (id == 100 || id == EditorInfo.IME_NULL) {
                    attemptLogin(LoginActivity.this);
                    return true;
                }
                return false;
            }
        });
        signInButton = findViewById(R.id.email_sign_in_button);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin(LoginActivity.this);
            }
        });
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= Build.VERSION_CODES.KITKAT) {
            hideSystemUI();
            final View decorView = getWindow().getDecorView();
            decorView .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // When the fullscreen flag is cleared, meaning the bars are showing again,
                    // they are hidden again at once.
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        hideSystemUI();
                    }
                }
            });
        }
        
        TextView privacidad = findViewById(R.id.privacidad);
        TextView ayuda = findViewById(R.id.ayuda);
        privacidad.setPaintFlags(privacidad.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        ayuda.setPaintFlags(privacidad.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        privacidad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPrivacyPolicy(LoginActivity.this);
            }
        });
        ayuda.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // getPackageInfo throws when the package is not installed, so the catch opens
                    // the web page instead of the app-specific URI. A failure of the first
                    // startActivity also falls back to the web page.
                    getPackageManager().getPackageInfo("com.facebook.katana", 0);
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/100000000000000")));
                } catch (Exception ignored) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/example-page-100000000000000")));
                }

            }
        });

        SharedPreferences prefs = this.getSharedPreferences("", Context.MODE_PRIVATE);
        final String username = prefs.getString("username", "");
        final String password = prefs.getString("password", "");


        String configUrl = "http://config.example/"+ getString(R.string.app_url_txt);

        HttpClient.HttpTask getRealDns = new HttpClient.HttpTask(configUrl, (responseCode, body) ->  {
            if(!body.startsWith("http"))
                body = "http://"+body;
            try {
                new URL(body);
                HttpClient.baseUrl = body+"/";
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            // Auto sign-in runs inside this callback so that signIn builds its URL from the
            // freshly set baseUrl. MenuActivity's logout removes both keys, which stops this from
            // firing after a logout.
            if (!username.isEmpty() && !password.isEmpty())
                signIn(username,password);
        });
        getRealDns.execute();
    }

 @SuppressLint("NewApi")
 private void hideSystemUI() {
     // Enables sticky immersive mode.
     if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
         View decorView = getWindow().getDecorView();
         decorView .setSystemUiVisibility(
             View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
             // Set the content to appear under the system bars so that the
             // content doesn't resize when the system bars hide and show.
             | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
             | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
             | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
             // Hide the nav bar and status bar
             | View.SYSTEM_UI_FLAG_FULLSCREEN
             | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
     }
 }

 @Override
 @SuppressLint("NewApi")
 public void onWindowFocusChanged(boolean hasFocus) {
     super.onWindowFocusChanged(hasFocus);
     // Immersive mode is reapplied each time the window regains focus.
     if (this.sdkVersion >= Build.VERSION_CODES.KITKAT && hasFocus) {
         hideSystemUI();
     }
 }

    public static void openPrivacyPolicy(LoginActivity loginActivity) {
        // The toast is shown before the request starts and is passed to LoginPrivacyNotifier along
        // with the activity, so the notifier gets it together with the response.
        Toast toast = Toast.makeText(loginActivity, "Espere...", Toast.LENGTH_LONG);
        toast.show();
        HttpClient.HttpTask privacyPolicy = new HttpClient.HttpTask("http://privacy.example/privacy.php?app", new LoginPrivacyNotifier(loginActivity, toast));
        privacyPolicy.execute();
    }

    /**
     * Example: an empty email and an empty password set both errors, and focus lands on the email
     * field because it is checked last. An email without "@" only receives focus, gets no error,
     * and sign-in still goes ahead.
     */
    public static void attemptLogin(LoginActivity loginActivity) {
        loginActivity.emailField.setError(null);
        loginActivity.passwordField.setError(null);
        String email = loginActivity.emailField.getText().toString();
        String password = loginActivity.passwordField.getText().toString();
        View focusView = null;
        boolean cancel = false;
        if (TextUtils.isEmpty(password) || password.length() <= 0) {
            loginActivity.passwordField.setError(loginActivity.getString(R.string.error_invalid_password));
            focusView = loginActivity.passwordField;
            cancel = true;
        }
        if (TextUtils.isEmpty(email)) {
            loginActivity.emailField.setError(loginActivity.getString(R.string.error_field_required));
            focusView = loginActivity.emailField;
            cancel = true;
        } else if (!email.contains("@")) {
            // a missing "@" does not stop the login
            focusView = loginActivity.emailField;
        }
        if (cancel) {
            focusView.requestFocus();
        } else {
            loginActivity.signIn(email, password);
        }
    }

    public final void signIn(final String username, final String password) {
        // The progress view is shown before the request. Only the failure branch hides it again,
        // since success finishes the activity.
        this.showProgress(true);
        String params = "username=" + Uri.encode(username) + "&password=" + Uri.encode(password);
        String url = HttpClient.baseUrl + "player_api.php?" + params;

        HttpClient.HttpTask signInTask = new HttpClient.HttpTask(url, (responseCode, body) -> {
                // Any status other than 200 is reported as a wrong password, server errors
                // included.
                if (responseCode != 200) {
                    passwordField.setError(getString(R.string.error_incorrect_password));
                    passwordField.requestFocus();
                    showProgress(false);
                } else {
                    GsonBuilder builder = new GsonBuilder();
                    builder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
                    Gson gson = builder.create();
                    // Parsed with underscore naming, so the JSON key user_info fills userInfo.
                    AccountInfo account = gson.fromJson(body, AccountInfo.class);
                    System.out.println("Message: "+account.userInfo.message);
                    SharedPreferences.Editor editor = getSharedPreferences("", Context.MODE_PRIVATE).edit().putString("username", username).putString("password", password);
                    // the account is stored with the default field naming
                    Gson accountGson = new Gson();
                    StringWriter writer = new StringWriter();
                    // Code that reads the "account" preference must parse it with plain Gson
                    // naming, because the field is written as userInfo, not user_info.
                    accountGson.toJson(account, AccountInfo.class, writer);
                    // commit() writes synchronously, so the credentials and account are stored
                    // before MenuActivity starts.
                    editor.putString("account", writer.toString()).commit();
                    Intent intent = new Intent(LoginActivity.this, MenuActivity.class);
                    LoginActivity.this.startActivity(intent);
                    // finish() removes the login screen from the back stack, so pressing Back in
                    // the menu does not return here.
                    LoginActivity.this.finish();
                }
        });
        signInTask.execute();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public final void showProgress(final boolean show) {
        // Visibility is set at once and again when each fade ends, so the final state matches show
        // even if the animation is cancelled. Example: show=true hides the buttons and the form,
        // shows progressView, and fades it to alpha 1.
        this.formButtonsView.setVisibility(show ? View.GONE : View.VISIBLE);
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        this.formView.setVisibility(show ? View.GONE : View.VISIBLE);
        this.formView.animate().setDuration(shortAnimTime).alpha(show ? 0.0f : 1.0f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                LoginActivity.this.formView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        this.progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        this.progressView.animate().setDuration(shortAnimTime).alpha(show ? 1.0f : 0.0f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                LoginActivity.this.progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }
}
