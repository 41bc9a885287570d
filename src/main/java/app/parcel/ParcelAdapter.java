/*
 * Adapts an android.os.Parcel to the VersionedParcel interface, passing each primitive, string,
 * byte array, binder and bundle straight through to the parcel. Writing frames every field:
 * setOutputField records where the field starts, writes a zero size and the tag, and the next
 * setOutputField or closeField goes back and overwrites that zero with the real length. Reading
 * walks those frames from readPos, jumping by each stored size until readField meets the requested
 * tag. Sub-parcels share the same Parcel and the method and class caches.
 */
package app.parcel;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseIntArray;

import androidx.collection.ArrayMap;
import androidx.versionedparcelable.VersionedParcel;

import app.util.StringHelper;

import java.lang.reflect.Method;

public class ParcelAdapter extends VersionedParcel {
	/**
	 * Shared with every sub-parcel made from this adapter, so all of them move one common data
	 * position.
	 */
	public final Parcel parcel;

	/**
	 * Bounds of the framed region that readField scans; reading stops once readPos reaches endPos.
	 */
	public final int startPos;
	public final int endPos;
	/**
	 * Grows by two spaces for each nesting level in createSubParcel.
	 */
	public final String prefix;
	/**
	 * Maps a field tag to the parcel position of its size placeholder, so closeField can patch it;
	 * a repeated tag replaces the earlier position.
	 */
	public final SparseIntArray offsets;
	/**
	 * Tag of the field being written; while it is -1, closeField patches nothing.
	 */
	public int tagPos = -1;
	/**
	 * Position of the next frame header to read.
	 */
	public int readPos = 0;
	/**
	 * Tag from the last frame header read, or -1 before any.
	 */
	public int currentField = -1;

	public ParcelAdapter(Parcel parcel) {
		// Starts at the parcel's current position, ends at its full data size, and uses fresh
		// empty caches.
		this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new ArrayMap<String, Method>(), new ArrayMap<String, Method>(), new ArrayMap<String, Class>());
	}

	public ParcelAdapter(Parcel parcel, int start, int end, String prefix, ArrayMap<String, Method> readCache, ArrayMap<String, Method> writeCache, ArrayMap<String, Class> classCache) {
		super(readCache, writeCache, classCache);

		offsets = new SparseIntArray();
		this.parcel = parcel;
		this.startPos = start;
		this.endPos = end;
		this.readPos = start;
		this.prefix = prefix;
	}

	@Override
	public void closeField() {
		// The stored size counts from the placeholder itself, so it covers the 4-byte size, the
		// 4-byte tag and the payload: a field holding one int that starts at 100 ends at 112 and
		// stores 12.
		if (tagPos >= 0) {
			int pos = offsets.get(tagPos);
			int dataPos = parcel.dataPosition();
			parcel.setDataPosition(pos);
			parcel.writeInt(dataPos - pos);
			// Restores the write position so later writes continue after the payload.
			parcel.setDataPosition(dataPos);
		}
	}

	@Override
	public VersionedParcel createSubParcel() {
		// The child starts at the parent's current data position and reuses the parent's three
		// caches.
		return new ParcelAdapter(parcel, parcel.dataPosition(), readPos == startPos ? endPos : readPos, StringHelper.appendTwo(new StringBuilder(), prefix, "  "), mReadCache, mWriteCache, mParcelizerCache);
	}

	@Override
	public boolean readBoolean() {
		return parcel.readInt() != 0;
	}

	@Override
	public byte[] readByteArray() {
		int len = parcel.readInt();

		// -1 is the null marker written by writeByteArray().
		if (len < 0) {
			return null;
		}
		else {
			byte[] bytes = new byte[len];
			parcel.readByteArray(bytes);
			return bytes;
		}
	}

	@Override
	public CharSequence readCharSequence() {
		return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel);
	}

	@Override
	public boolean readField(int tag) {
		while (readPos < endPos) {
			if (currentField == tag)
				return true;

			// field ids are compared in their string order
			if (String.valueOf(currentField).compareTo(String.valueOf(tag)) > 0)
				return false;

			// The size includes the header, so adding it moves readPos to the next frame, while
			// the data position stays just after the tag, where the field's value begins.
			parcel.setDataPosition(readPos);
			int size = parcel.readInt();
			currentField = parcel.readInt();
			readPos += size;
		}

		// Once the region is used up, the last header read may still be the one asked for.
		return currentField == tag;
	}

	@Override
	public int readInt() {
		return parcel.readInt();
	}

	@Override
	public <T extends Parcelable> T readParcelable() {
		// Parcelable classes are resolved with this class's loader.
		return parcel.readParcelable(ParcelAdapter.class.getClassLoader());
	}

	@Override
	public String readString() {
		return parcel.readString();
	}

	@Override
	public void setOutputField(int tag) {
		// Closes the previous field; the zero below is the size placeholder that closeField()
		// later overwrites.
		closeField();
		tagPos = tag;
		offsets.put(tag, parcel.dataPosition());
		parcel.writeInt(0);
		parcel.writeInt(tag);
	}

	@Override
	public void writeBoolean(boolean val) {
		parcel.writeInt(val ? 1 : 0);
	}

	@Override
	public void writeByteArray(byte[] b) {
		if (b != null) {
			parcel.writeInt(b.length);
			parcel.writeByteArray(b);
		}
		else {
			// -1 marks null, so readByteArray can tell it apart from an empty array of length 0.
			parcel.writeInt(-1);
		}
	}

	@Override
	public void writeCharSequence(CharSequence cs) {
		TextUtils.writeToParcel(cs, parcel, 0);
	}

	@Override
	public void writeInt(int val) {
		parcel.writeInt(val);
	}

	@Override
	public void writeParcelable(Parcelable p) {
		parcel.writeParcelable(p, 0);
	}

	@Override
	public void writeString(String val) {
		parcel.writeString(val);
	}

	@Override
	public void writeByteArray(byte[] b, int offset, int len) {
		if (b != null) {
			// Only len is written, so a reader sees a plain array of len bytes taken from offset.
			parcel.writeInt(len);
			parcel.writeByteArray(b, offset, len);
		}
		else {
			parcel.writeInt(-1);
		}
	}

	@Override
	public void writeLong(long val) { parcel.writeLong(val); }

	@Override
	public void writeFloat(float val) { parcel.writeFloat(val); }

	@Override
	public void writeDouble(double val) { parcel.writeDouble(val); }

	@Override
	public void writeStrongBinder(IBinder val) { parcel.writeStrongBinder(val); }

	@Override
	public void writeStrongInterface(IInterface val) { parcel.writeStrongInterface(val); }

	@Override
	public void writeBundle(Bundle val) { parcel.writeBundle(val); }

	@Override
	public long readLong() { return parcel.readLong(); }

	@Override
	public float readFloat() { return parcel.readFloat(); }

	@Override
	public double readDouble() { return parcel.readDouble(); }

	@Override
	public IBinder readStrongBinder() { return parcel.readStrongBinder(); }

	@Override
	public Bundle readBundle() { return parcel.readBundle(ParcelAdapter.class.getClassLoader()); }
}
