// Stand-in for the minified GsonBuilder: hands on to Gson's GsonBuilder.
package d.c.b;

import com.google.gson.GsonBuilder;

public class l {
    /** The field naming policy. */
    public d_2 c = d_2.IDENTITY;

    /** Creates the Gson. */
    public k a() {
        return new k(new GsonBuilder().setFieldNamingPolicy(c.policy).create());
    }
}
