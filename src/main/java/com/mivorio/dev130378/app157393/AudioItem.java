/*
 * A mutable description of a track, passed between components as a Parcelable. For playback, two
 * items are the same when their uri and title match, whatever the objects are. type decides
 * whether the uri is an asset path, a stream or a downloadable file.
 */
package com.mivorio.dev130378.app157393;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: a live stream, a remote file or an asset file (uri relative to the
 * playlist's folder). The type names are the values of the RadioNNNN_track_types arrays.
 */
public class AudioItem implements Parcelable {

	public enum Type {
		/**
		 * PLAYLIST gets no special test below: it is neither an asset nor downloadable, but it
		 * counts as shareable.
		 */
		LIVE_STREAM, PLAYLIST, FILE, ASSET;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	/**
	 * One shared instance with public mutable fields, so a change to it would show in every
	 * empty() result.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

	public String title;
	public String description;
	public String uri;
	public String album;
	public String artist;
	public String year;
	public Type type;

	public AudioItem(String title, String description, String uri, Type type) {
		this.title = title;
		this.description = description;
		this.uri = uri;
		this.type = type;
	}

	/** Shared placeholder that matches no real track. */
	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	/** A remote file that can be downloaded to the cache. */
	public boolean isDownloadable() {
		return type == Type.FILE;
	}

	/** The uri means something to others (a URL, not a bundled asset). */
	public boolean hasShareableUri() {
		return !isAsset();
	}

	public boolean isSameAs(AudioItem item) {
		// TextUtils.equals treats two nulls as equal, so two items whose uri and title are both
		// null match.
		return item != null && TextUtils.equals(uri, item.uri) && TextUtils.equals(title, item.title);
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		// The same reference, both null included, counts as the same; otherwise a null first
		// argument gives false.
		return a == b || (a != null && a.isSameAs(b));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order must match the read order in createFromParcel: title, description, uri,
		// type, then album, artist and year.
		out.writeString(title);
		out.writeString(description);
		out.writeString(uri);
		out.writeString(type.name());
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates constructor arguments left to right, which keeps the reads in the
			// written order; Type.valueOf throws for a name that is not one of the constants.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
