package app.zalrinex;

import android.os.Parcel;
import android.util.SparseIntArray;

import androidx.versionedparcelable.VersionedParcel;

import java.lang.reflect.Method;

public class ParcelZalriNex extends VersionedParcel {
    public final Parcel parcel;
    public final int endPosition;
    public final int startPosition;
    public final String indent;
    public final SparseIntArray lengthPositions;
    public int pendingFieldId;
    public int readPosition;
    public int readFieldId;

    public ParcelZalriNex(Parcel parcel) {
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "",
                new c.e.a<String, Method>(),
                new c.e.a<String, Method>(),
                new c.e.a<String, Class>());
    }

    public ParcelZalriNex(Parcel parcel, int start, int end, String prefix, c.e.a<String, Method> readCache, c.e.a<String, Method> writeCache, c.e.a<String, Class> classCache) {
        super(readCache, writeCache, classCache);
        this.lengthPositions = new SparseIntArray();
        this.pendingFieldId = -1;
        this.readPosition = 0;
        this.readFieldId = -1;
        this.parcel = parcel;
        this.startPosition = start;
        this.endPosition = end;
        this.readPosition = this.startPosition;
        this.indent = prefix;
    }

    // Skips ahead field by field until the given field id is reached or passed.
    @Override
    public boolean a(int fieldId) {
        while (this.readPosition < this.endPosition) {
            if (this.readFieldId == fieldId) {
                return true;
            }
            if (String.valueOf(this.readFieldId).compareTo(String.valueOf(fieldId)) > 0) {
                return false;
            }
            this.parcel.setDataPosition(this.readPosition);
            int size = this.parcel.readInt();
            this.readFieldId = this.parcel.readInt();
            this.readPosition += size;
        }
        return this.readFieldId == fieldId;
    }

    @Override
    public VersionedParcel b() {
        int position = this.parcel.dataPosition();
        int endPos = this.readPosition;
        if (endPos == this.startPosition) {
            endPos = this.endPosition;
        }
        ParcelZalriNex parcelVP = new ParcelZalriNex(this.parcel, position, endPos,
                this.indent + "  ", this.a, this.b, this.c);
        return parcelVP;
    }

    // Starts a new field: a length placeholder followed by the field id.
    @Override
    public void b(int fieldId) {
        a();
        this.pendingFieldId = fieldId;
        this.lengthPositions.put(fieldId, this.parcel.dataPosition());
        this.parcel.writeInt(0);
        this.parcel.writeInt(fieldId);
    }

    // Fills in the length of the field that is currently being written.
    @Override
    public void a() {
        if (this.pendingFieldId >= 0) {
            int length = lengthPositions.get(this.pendingFieldId);
            int currentPos = this.parcel.dataPosition();
            this.parcel.setDataPosition(length);
            this.parcel.writeInt(currentPos - length);
            this.parcel.setDataPosition(currentPos);
        }
    }
}
