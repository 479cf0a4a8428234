// Stand-in for the minified TypeToken: gives the type argument of its subclass, as Gson's TypeToken does.
package d.c.b.c0;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class a<T> {
    /** The type argument that the subclass gives. */
    public final Type b;

    protected a() {
        Type argument = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        b = TypeToken.get(argument).getType();
    }
}
