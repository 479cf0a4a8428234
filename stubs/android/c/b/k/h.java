// Stand-in for the minified AppCompatActivity base class: hands on to androidx.appcompat's AppCompatActivity.
package c.b.k;

import androidx.appcompat.app.AppCompatActivity;

public class h extends AppCompatActivity {

    /** The activity's own default back handling, which subclass overrides of onBackPressed don't reach. */
    public final Back f = new Back();

    public class Back {
        public void a() {
            h.super.onBackPressed();
        }
    }

    /** Called when the up button is pressed. */
    public boolean i() {
        return super.onSupportNavigateUp();
    }

    @Override
    public boolean onSupportNavigateUp() {
        return i();
    }
}
