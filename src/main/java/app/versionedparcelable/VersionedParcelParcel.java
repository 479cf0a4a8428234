/*
 * Stores VersionedParcel fields in an Android Parcel, each written as a length int, a field id int
 * and then the value, so a reader can find fields by id and step over the ones it does not ask
 * for. On write, setOutputField opens a field and closeField goes back to fill in its length. On
 * read, readField walks these headers from startPosition towards endPosition. The typed reads and
 * writes go straight to the parcel at its current position, so each must come right after the
 * matching field call.
 */
package app.versionedparcelable;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseIntArray;

import androidx.collection.ArrayMap;
import androidx.versionedparcelable.VersionedParcel;

import java.lang.reflect.Method;

public class VersionedParcelParcel extends VersionedParcel {
    public final Parcel parcel;
    public final int endPosition;
    public final int startPosition;
    public final String indent;
    /**
     * Maps each field id to the parcel position of its length slot, which closeField later
     * overwrites.
     */
    public final SparseIntArray lengthPositions;
    /**
     * Id of the field being written; -1 means no field is open and closeField does nothing.
     */
    public int pendingFieldId;
    /**
     * Parcel position of the next header that readField has not read yet.
     */
    public int readPosition;
    /**
     * Id from the last header readField read; -1 before any header has been read.
     */
    public int readFieldId;

    public VersionedParcelParcel(Parcel parcel) {
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "",
                new ArrayMap<String, Method>(),
                new ArrayMap<String, Method>(),
                new ArrayMap<String, Class>());
    }

    public VersionedParcelParcel(Parcel parcel, int start, int end, String prefix, ArrayMap<String, Method> readCache, ArrayMap<String, Method> writeCache, ArrayMap<String, Class> classCache) {
        super(readCache, writeCache, classCache);
        this.lengthPositions = new SparseIntArray();
        this.pendingFieldId = -1;
        this.readPosition = 0;
        this.readFieldId = -1;
        this.parcel = parcel;
        this.startPosition = start;
        this.endPosition = end;
        // Reading starts at the given start, so a sub-parcel only walks the headers inside its own
        // range.
        this.readPosition = this.startPosition;
        this.indent = prefix;
    }

    // Skips ahead field by field until the given field id is reached or passed.
    @Override
    public boolean readField(int fieldId) {
        // Headers are read one by one and never read twice, because readPosition only moves
        // forward.
        while (this.readPosition < this.endPosition) {
            if (this.readFieldId == fieldId) {
                // Returns without seeking, so the value is read from where the parcel now sits,
                // which is just after this header when the previous pass found it.
                return true;
            }
            if (String.valueOf(this.readFieldId).compareTo(String.valueOf(fieldId)) > 0) {
                return false;
            }
            // After the two reads below, the parcel sits at this field's value, which is where the
            // typed read that follows readField picks up.
            this.parcel.setDataPosition(this.readPosition);
            int size = this.parcel.readInt();
            this.readFieldId = this.parcel.readInt();
            // The stored size is counted from the start of the header, so this lands on the next
            // header; a size of 0 would leave readPosition where it was.
            this.readPosition += size;
        }
        // Reached when the range is used up: true only if the last header read was the one asked
        // for.
        return this.readFieldId == fieldId;
    }

    @Override
    public VersionedParcel createSubParcel() {
        // The nested range starts wherever the parcel is now, normally inside the current field.
        int position = this.parcel.dataPosition();
        int endPos = this.readPosition;
        // If no header has been read yet, the nested range runs to the end of this range.
        if (endPos == this.startPosition) {
            endPos = this.endPosition;
        }
        // The nested reader shares the parent's method and class caches and indents two spaces
        // deeper.
        VersionedParcelParcel parcelVP = new VersionedParcelParcel(this.parcel, position, endPos,
                this.indent + "  ", this.mReadCache, this.mWriteCache, this.mParcelizerCache);
        return parcelVP;
    }

    // Starts a new field: a length placeholder followed by the field id.
    @Override
    public void setOutputField(int fieldId) {
        // Closing first gives the previous field its length before the next header is written.
        closeField();
        this.pendingFieldId = fieldId;
        this.lengthPositions.put(fieldId, this.parcel.dataPosition());
        // Placeholder that closeField replaces with the real length.
        this.parcel.writeInt(0);
        this.parcel.writeInt(fieldId);
    }

    // Fills in the length of the field that is currently being written.
    @Override
    public void closeField() {
        if (this.pendingFieldId >= 0) {
            // Holds the position of the length slot, not a length.
            int length = lengthPositions.get(this.pendingFieldId);
            int currentPos = this.parcel.dataPosition();
            this.parcel.setDataPosition(length);
            // The length includes the 8 header bytes: for writeInt(42, 1) from position 0 the
            // header takes bytes 0 to 7 and the value bytes 8 to 11, so 12 - 0 = 12 is stored.
            this.parcel.writeInt(currentPos - length);
            // Returning to the end lets the next write append after this field.
            this.parcel.setDataPosition(currentPos);
        }
    }

    @Override
    public void writeByteArray(byte[] bytes) {
        if (bytes == null) {
            // -1 marks null; readByteArray turns any negative length back into null.
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(bytes.length);
            parcel.writeByteArray(bytes);
        }
    }

    @Override
    public void writeByteArray(byte[] bytes, int offset, int length) {
        if (bytes == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(bytes.length);
            parcel.writeByteArray(bytes, offset, length);
        }
    }

    @Override
    public void writeCharSequence(CharSequence charSequence) {
        // Read back by readCharSequence through TextUtils.CHAR_SEQUENCE_CREATOR.
        TextUtils.writeToParcel(charSequence, parcel, 0);
    }

    @Override
    public void writeInt(int value) {
        parcel.writeInt(value);
    }

    @Override
    public void writeLong(long value) {
        parcel.writeLong(value);
    }

    @Override
    public void writeFloat(float value) {
        parcel.writeFloat(value);
    }

    @Override
    public void writeDouble(double value) {
        parcel.writeDouble(value);
    }

    @Override
    public void writeString(String value) {
        parcel.writeString(value);
    }

    @Override
    public void writeStrongBinder(IBinder binder) {
        parcel.writeStrongBinder(binder);
    }

    @Override
    public void writeParcelable(Parcelable parcelable) {
        parcel.writeParcelable(parcelable, 0);
    }

    @Override
    public void writeBoolean(boolean value) {
        // Stored as an int; readBoolean treats any nonzero value as true.
        parcel.writeInt(value ? 1 : 0);
    }

    @Override
    public void writeStrongInterface(IInterface iInterface) {
        parcel.writeStrongInterface(iInterface);
    }

    @Override
    public void writeBundle(Bundle bundle) {
        parcel.writeBundle(bundle);
    }

    @Override
    public int readInt() {
        return parcel.readInt();
    }

    @Override
    public long readLong() {
        return parcel.readLong();
    }

    @Override
    public float readFloat() {
        return parcel.readFloat();
    }

    @Override
    public double readDouble() {
        return parcel.readDouble();
    }

    @Override
    public String readString() {
        return parcel.readString();
    }

    @Override
    public IBinder readStrongBinder() {
        return parcel.readStrongBinder();
    }

    @Override
    public byte[] readByteArray() {
        int length = parcel.readInt();
        if (length < 0) {
            return null;
        }
        byte[] bytes = new byte[length];
        parcel.readByteArray(bytes);
        return bytes;
    }

    @Override
    public CharSequence readCharSequence() {
        return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Parcelable> T readParcelable() {
        // Parcelable classes are looked up with this class's class loader.
        return (T) parcel.readParcelable(getClass().getClassLoader());
    }

    @Override
    public Bundle readBundle() {
        return parcel.readBundle(getClass().getClassLoader());
    }

    @Override
    public boolean readBoolean() {
        return parcel.readInt() != 0;
    }
}
