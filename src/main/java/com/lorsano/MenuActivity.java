/*
 * Home menu shown after login. Three cards open the live TV, movie category and series screens,
 * and a logout button clears the stored login and returns to LoginActivity. It shows the current
 * date and time once, formatted in Spanish, and reapplies immersive mode on every resume.
 */
package com.lorsano;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.MenuSystemUiListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MenuActivity extends AppCompatActivity {

    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_menu);
        CardView buttonTv = findViewById(R.id.cardView);
        CardView buttonMovies = findViewById(R.id.cardView2);
        CardView buttonSeries = findViewById(R.id.cardView3);

        buttonTv.setOnClickListener(v -> startActivity(new Intent(MenuActivity.this, MainActivity.class)));

        buttonMovies.setOnClickListener(v -> startActivity(new Intent(MenuActivity.this, MovieCategoriesActivity.class)));

        buttonSeries.setOnClickListener(v -> startActivity(new Intent(MenuActivity.this, SeriesActivity.class)));

        ImageView buttonSettings = findViewById(R.id.btn_config);
        ImageView buttonLogout = this.findViewById(R.id.btn_logout);
        buttonLogout.setOnClickListener(v -> {
            // Removing username and password is what stops LoginActivity from signing in again by
            // itself. apply() writes in the background.
            MenuActivity.this.getSharedPreferences("", Context.MODE_PRIVATE).edit()
                    .remove("username")
                    .remove("password")
                    .remove("account")
                    .apply();
            Intent intent = new Intent(MenuActivity.this, LoginActivity.class);
            // CLEAR_TOP drops any activities above an existing LoginActivity in the task, and
            // finish() removes this menu as well.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            MenuActivity.this.startActivity(intent);
            MenuActivity.this.finish();
        });
        
        // Formatted once in onCreate, so the shown time does not advance while the screen stays
        // open. "MMMM dd" gives the full Spanish month name and a two-digit day.
        String formattedDate = new SimpleDateFormat("MMMM dd",new Locale("es","ES")).format(new Date());
        String formattedTime = new SimpleDateFormat("HH:mm",new Locale("es","ES")).format(new Date());

        TextView textDate = findViewById(R.id.textView5);
        textDate.setText(formattedDate);

        TextView textTime = findViewById(R.id.textView6);
        textTime.setText(formattedTime);
    }

    @Override
    public void onResume() {
        super.onResume();
        final View decorView = getWindow().getDecorView();
        // This runs in onResume rather than onCreate, so the bars are hidden again on returning
        // from another screen. The listener gets this activity and the decor view.
        decorView .setSystemUiVisibility(
          View.SYSTEM_UI_FLAG_LOW_PROFILE
              | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
              | View.SYSTEM_UI_FLAG_FULLSCREEN
              | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
              | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
              | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
              | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        decorView.setOnSystemUiVisibilityChangeListener(new MenuSystemUiListener(this, decorView));
    }
}
