package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseIntArray;

import androidx.versionedparcelable.VersionedParcel;

import app.util.StringHelper;

import java.lang.reflect.Method;

/**
 * Fields are laid out as size int, tag int, data; the size spans from the size int to the field's
 * end, so a field at 100 ending at 132 stores 32.
 */
public class ParcelAdapter extends VersionedParcel {
	public final Parcel parcel;

	public final int startPos;
	public final int endPos;
	public final String prefix;
	public final SparseIntArray offsets;
	public int tagPos = -1;
	public int readPos = 0;
	public int currentField = -1;

	public ParcelAdapter(Parcel parcel) {
		this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new b.e.a<String, Method>(), new b.e.a<String, Method>(), new b.e.a<String, Class>());
	}

	public ParcelAdapter(Parcel parcel, int start, int end, String prefix, b.e.a<String, Method> readCache, b.e.a<String, Method> writeCache, b.e.a<String, Class> classCache) {
		super(readCache, writeCache, classCache);

		offsets = new SparseIntArray();
		this.parcel = parcel;
		this.startPos = start;
		this.endPos = end;
		this.readPos = start;
		this.prefix = prefix;
	}

	@Override
	public void a() {
		if (tagPos >= 0) {
			int pos = offsets.get(tagPos);
			int dataPos = parcel.dataPosition();
			parcel.setDataPosition(pos);
			parcel.writeInt(dataPos - pos);
			parcel.setDataPosition(dataPos);
		}
	}

	@Override
	public VersionedParcel b() {
		// The child ends at endPos if no field was found yet, else at readPos, the next field
		// header.
		return new ParcelAdapter(parcel, parcel.dataPosition(), readPos == startPos ? endPos : readPos, StringHelper.appendTwo(new StringBuilder(), prefix, "  "), a_4, b, c);
	}

	@Override
	public boolean f() {
		return parcel.readInt() != 0;
	}

	@Override
	public byte[] g() {
		int len = parcel.readInt();

		// -1 is the null marker written by r().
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
	public CharSequence h() {
		return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel);
	}

	@Override
	public boolean i(int tag) {
		while (readPos < endPos) {
			if (currentField == tag)
				return true;

			// field ids are compared in their string order
			if (String.valueOf(currentField).compareTo(String.valueOf(tag)) > 0)
				return false;

			parcel.setDataPosition(readPos);
			int size = parcel.readInt();
			currentField = parcel.readInt();
			// readPos now points at the next field's size int.
			readPos += size;
		}

		return currentField == tag;
	}

	@Override
	public int j() {
		return parcel.readInt();
	}

	@Override
	public <T extends Parcelable> T l() {
		return parcel.readParcelable(ParcelAdapter.class.getClassLoader());
	}

	@Override
	public String n() {
		return parcel.readString();
	}

	@Override
	public void p(int tag) {
		// Closes the previous field; the zero below is the size placeholder that a() later
		// overwrites.
		a();
		tagPos = tag;
		offsets.put(tag, parcel.dataPosition());
		parcel.writeInt(0);
		parcel.writeInt(tag);
	}

	@Override
	public void q(boolean val) {
		parcel.writeInt(val ? 1 : 0);
	}

	@Override
	public void r(byte[] b) {
		if (b != null) {
			parcel.writeInt(b.length);
			parcel.writeByteArray(b);
		}
		else {
			parcel.writeInt(-1);
		}
	}

	@Override
	public void s(CharSequence cs) {
		TextUtils.writeToParcel(cs, parcel, 0);
	}

	@Override
	public void t(int val) {
		parcel.writeInt(val);
	}

	@Override
	public void u(Parcelable p) {
		parcel.writeParcelable(p, 0);
	}

	@Override
	public void v(String val) {
		parcel.writeString(val);
	}
}
