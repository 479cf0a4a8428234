// Stand-in for the minified FieldNamingPolicy: hands on to Gson's FieldNamingPolicy.
package d.c.b;

import com.google.gson.FieldNamingPolicy;

public enum d_2 {
    IDENTITY(FieldNamingPolicy.IDENTITY),
    LOWER_CASE_WITH_UNDERSCORES(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);

    public final FieldNamingPolicy policy;

    d_2(FieldNamingPolicy policy) {
        this.policy = policy;
    }
}
