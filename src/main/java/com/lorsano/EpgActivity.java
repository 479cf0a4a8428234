/*
 * Fetches the XMLTV programme guide for the stored account and shows it in the EPG view. onCreate
 * builds the request URL from the saved credentials and HttpClient.baseUrl, runs an HttpTask, and
 * passes the response to EpgXmltvParser.parseProgrammes together with four empty maps, a date
 * format and a callback. The callback is what hides the progress bar and fills the EPG view, so
 * the screen stays in its loading state until the parser invokes it.
 */
package com.lorsano;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.ui.EpgPresenter;
import app.epg.EpgXmltvParser;
import app.channel.list.ChannelList;
import app.net.HttpClient;

import com.lorsano.epg.EPG;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class EpgActivity extends AppCompatActivity {
    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_epg);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        }
        setTitle("EPG");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        EPG epg = findViewById(R.id.epg);
        SharedPreferences prefs = getSharedPreferences("", Context.MODE_PRIVATE);
        final String username = prefs.getString("username", "");
        final String password = prefs.getString("password", "");
        final ProgressBar progressBar = findViewById(R.id.progressBar);
        // Credentials are URI-encoded so characters such as "&" or "=" in a password cannot split
        // the query string.
        String params = "username=" + Uri.encode(username) + "&password=" + Uri.encode(password);
        String url = HttpClient.baseUrl + "xmltv.php?" + params;

        // These working maps go to the parser empty, and because they are created here they are
        // not shared between activity instances.
        final LinkedHashMap channelPrograms = new LinkedHashMap<>();
        final LinkedHashMap programBits = new LinkedHashMap<>();
        final LinkedHashMap lastPrograms = new LinkedHashMap<>();
        final LinkedHashMap lastTimes = new LinkedHashMap<>();
        // The pattern reads fourteen digits (year, month, day, hour, minute, second), then a
        // space, then a numeric zone offset such as +0100.
        final DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss Z");
        EpgXmltvParser.XmltvParseCallback callback = map -> {
            progressBar.setVisibility(View.GONE);
            epg.setEPGData(new ChannelList(map));
            epg.redraw(false);
            epg.setEPGClickListener(new EpgPresenter(this));
        };
        HttpClient.HttpTask epgTask = new HttpClient.HttpTask(url, (responseCode, body) -> {
            EpgXmltvParser.parseProgrammes(df, lastPrograms, programBits, lastTimes, channelPrograms, callback, responseCode, body);
        });
        epgTask.execute();
    }
}
