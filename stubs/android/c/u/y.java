// Stand-in for the minified Gson Primitives helper: hands on to Gson's Primitives.
package c.u;

import com.google.gson.internal.Primitives;

public class y {
    /** The boxed class of a primitive type, else the class itself. */
    public static <T> Class<T> a(Class<T> type) {
        return Primitives.wrap(type);
    }
}
