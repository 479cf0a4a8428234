/*
 * Checks MenuActivity. The header shows today's month and day formatted for Spanish (Spain) and a
 * HH:MM time, and each of the three cards starts its own screen. Logout removes the saved
 * credentials, starts LoginActivity and finishes the menu.
 */
package com.lorsano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    @Test
    public void menuShowsTheSpanishDateAndOpensEachSection() {
        MenuActivity activity = Robolectric.buildActivity(MenuActivity.class).setup().get();
        // MMMM dd gives the full month name and a two-digit day, formatted here at test time to
        // match what the activity shows.
        String date = new SimpleDateFormat("MMMM dd", new Locale("es", "ES")).format(new Date());
        assertEquals(date, ((TextView) activity.findViewById(R.id.textView5)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.textView6)).getText().toString().matches("\\d\\d:\\d\\d"));
        // cards[i] is paired with screens[i], so both arrays must keep the same length and order.
        int[] cards = {R.id.cardView, R.id.cardView2, R.id.cardView3};
        Class<?>[] screens = {MainActivity.class, MovieCategoriesActivity.class, SeriesActivity.class};
        for (int i = 0; i < cards.length; i++) {
            activity.findViewById(cards[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void logoutClearsTheAccountAndReturnsToSignIn() {
        Panel.saveAccount(Panel.USER, Panel.PASSWORD);
        MenuActivity activity = Robolectric.buildActivity(MenuActivity.class).setup().get();
        activity.findViewById(R.id.btn_logout).performClick();
        // The preference file with the empty name is the one Panel.saveAccount writes to.
        SharedPreferences prefs = activity.getSharedPreferences("", Context.MODE_PRIVATE);
        // None of the three keys may remain, including account, which the test never writes
        // itself.
        assertFalse(prefs.contains("username") || prefs.contains("password") || prefs.contains("account"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
