/*
 * Holds one playable source (a title, an mrl location string and optional credentials) and can be
 * flattened into a Parcel to cross component boundaries. The four fields are written and read in
 * the same fixed order; a new field must go at the same position in writeToParcel and in the
 * Parcel constructor.
 */
package com.syvavio.android.media;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A basic playback entry
 */
public class Playback implements Parcelable {
	public String title;
	public String mrl;
	public String username;
	public String password;

	/**
	 * username and password stay null; writeString and readString carry null through.
	 */
	public Playback(String title, String mrl) {
		this.title = title;
		this.mrl = mrl;
	}

	public Playback(String title, String mrl, String username, String password) {
		this.title = title;
		this.mrl = mrl;
		this.username = username;
		this.password = password;
	}

	@Override
	public String toString() {
		return this.title + " [at] " + this.mrl;
	}

	/**** code for Parcelable interface ****/
	public Playback(Parcel in) {
		// Order must mirror writeToParcel exactly.
		title = in.readString();
		mrl = in.readString();
		username = in.readString();
		password = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(mrl);
		dest.writeString(username);
		dest.writeString(password);
	}

	/**
	 * The Parcelable contract requires this static CREATOR field to rebuild instances.
	 */
	public static final Parcelable.Creator<Playback> CREATOR = new Parcelable.Creator<Playback>() {
		@Override
		public Playback createFromParcel(Parcel source) {
			return new Playback(source);
		}

		@Override
		public Playback[] newArray(int size) {
			return new Playback[size];
		}
	};
}
