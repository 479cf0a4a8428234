// Stand-in for the minified ContextCompat: hands on to androidx.core's ContextCompat.
package c.h.e;

import android.content.Context;

import androidx.core.content.ContextCompat;

public class a {
    public static int a(Context context, int id) {
        return ContextCompat.getColor(context, id);
    }
}
