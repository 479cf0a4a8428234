/*
 * Writes three fields with ids 1, 2 and 4 through VersionedParcelParcel, rewinds the parcel and
 * reads them back by id. Ids 3 and 5 were never written, so their reads return the given default.
 */
package app.versionedparcelable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VersionedParcelParcelTest {

    @Test
    public void fieldsComeBackByIdAndMissingOnesReadAsAbsent() {
        Parcel parcel = Parcel.obtain();
        VersionedParcelParcel writer = new VersionedParcelParcel(parcel);
        writer.writeInt(42, 1);
        writer.writeString("hola", 2);
        writer.writeByteArray(new byte[]{1, 2, 3}, 4);
        // Fills in the last field's length; left at 0, the reader could not step past field 4.
        writer.closeField();
        parcel.setDataPosition(0);

        VersionedParcelParcel reader = new VersionedParcelParcel(parcel);
        assertEquals(42, reader.readInt(0, 1));
        assertEquals("hola", reader.readString(null, 2));
        // The reader reaches id 4, which sorts after 3, and returns the default null.
        assertNull(reader.readString(null, 3));
        assertEquals(3, reader.readByteArray(null, 4).length);
        // All headers are read by now, so the default -1 comes back.
        assertEquals(-1, reader.readInt(-1, 5));
        parcel.recycle();
    }
}
