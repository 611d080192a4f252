/*
 * Carries per-item volume, rate, pitch and an optional text id between client and service as a
 * Parcelable, with CREATOR rebuilding it on the receiving side.
 */
package es.cylatro.android.lib.accessibility.speech;

import android.os.Parcel;
import android.os.Parcelable;

public class SpeechItemProperties implements Parcelable
{
	public int volume = SpeechCommon.DEFAULT_VOLUME;
	public int rate = SpeechCommon.DEFAULT_RATE;
	public int pitch = SpeechCommon.DEFAULT_PITCH;
	/**
	 * Left null when no completion is tracked; otherwise it is the id speakNotify expects back
	 * through onSpeechItemComplete.
	 */
	public String textId = null;

	public static final Parcelable.Creator<SpeechItemProperties> CREATOR = new Parcelable.Creator<SpeechItemProperties>()
	{
		@Override
		public SpeechItemProperties createFromParcel(Parcel parcel) {
			return new SpeechItemProperties(parcel);
		}

		@Override
		public SpeechItemProperties[] newArray(int size) {
			return new SpeechItemProperties[size];
		}
	};

	public SpeechItemProperties()
	{}

	public SpeechItemProperties(Parcel p)
	{
		readFromParcel(p);
	}

	@Override
	public int describeContents()
	{
		// 0 declares that no file descriptors are written.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The write order must match readFromParcel exactly, because Parcel values carry no names.
		dest.writeInt(volume);
		dest.writeInt(rate);
		dest.writeInt(pitch);
		dest.writeString(textId);
	}

	public void readFromParcel(Parcel source)
	{
		volume = source.readInt();
		rate = source.readInt();
		pitch = source.readInt();
		textId = source.readString();
	}
}
