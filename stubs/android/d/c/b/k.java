// Stand-in for the minified Gson: hands on to Gson.
package d.c.b;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public class k {
    public final Gson gson;

    public k(Gson gson) {
        this.gson = gson;
    }

    /** fromJson. */
    public <T> T a(String json, Type type) {
        return gson.fromJson(json, type);
    }
}
