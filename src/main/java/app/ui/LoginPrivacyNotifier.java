/*
 * Shows the text returned by an HTTP task on the login screen as a privacy notice dialog. It runs
 * as the task's result callback, cancels the toast it was given, then builds a styled alert whose
 * single button only dismisses it.
 */
package app.ui;

import android.content.DialogInterface;
import android.text.Html;
import android.text.Spanned;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.lorsano.LoginActivity;
import com.lorsano.R;

import app.net.HttpClient;

public class LoginPrivacyNotifier implements HttpClient.HttpTask.ResultCallback {

    public final LoginActivity activity;
    public final Toast toast;

    public LoginPrivacyNotifier(LoginActivity activity, Toast toast) {
        this.activity = activity;
        this.toast = toast;
    }

    @Override
    public void onResult(int code, String message) {
        // The toast is cancelled first so it does not stay on top of the dialog.
        toast.cancel();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
        builder.setPositiveButton("Entiendo", listener);
        builder.setTitle("Aviso de Privacidad");
        // Html.fromHtml renders markup in the message as formatting instead of showing the tags as
        // text.
        Spanned html = Html.fromHtml(message);
        builder.setMessage(html);
        builder.create().show();
    }
}
