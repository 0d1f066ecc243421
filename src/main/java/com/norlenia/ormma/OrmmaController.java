/*
 * Parcelable holders for intent extras; the outer class is only a namespace and cannot be
 * instantiated.
 */
package com.norlenia.ormma;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds the Parcelable types that OrmmaView hands to OrmmaActionHandler in the intent extras.
 */
public final class OrmmaController {
	
	private OrmmaController() {
	}
	
	/**
	 * How OrmmaPlayer plays: loop restarts the media at its end, showControls shows the media
	 * controls (extra "player_properties").
	 */
	public static class PlayerProperties implements Parcelable {
		public final boolean loop;
		public final boolean showControls;
		
		public PlayerProperties(boolean loop, boolean showControls) {
			this.loop = loop;
			this.showControls = showControls;
		}
		
		PlayerProperties(Parcel in) {
			// Reads the two flags in the order writeToParcel writes them, loop then showControls;
			// changing one order without the other swaps the flags.
			this(in.readInt() != 0, in.readInt() != 0);
		}
		
		@Override
		public int describeContents() {
			return 0;
		}
		
		@Override
		public void writeToParcel(Parcel out, int flags) {
			// Booleans are written as the ints 1 or 0 and read back as nonzero.
			out.writeInt(loop ? 1 : 0);
			out.writeInt(showControls ? 1 : 0);
		}
		
		/**
		 * Android uses CREATOR to rebuild the object when the intent extra is read back.
		 */
		public static final Parcelable.Creator<PlayerProperties> CREATOR = new Parcelable.Creator<PlayerProperties>() {
			@Override
			public PlayerProperties createFromParcel(Parcel in) {
				return new PlayerProperties(in);
			}
			
			@Override
			public PlayerProperties[] newArray(int size) {
				return new PlayerProperties[size];
			}
		};
	}
	
	/**
	 * The extra "expand_dimensions"; OrmmaActionHandler reads nothing of it.
	 */
	public static class Dimensions implements Parcelable {
		
		@Override
		public int describeContents() {
			return 0;
		}
		
		/**
		 * Nothing is written, and createFromParcel builds a fresh object without reading, so the
		 * extra arrives as an empty Dimensions.
		 */
		@Override
		public void writeToParcel(Parcel out, int flags) {
		}
		
		public static final Parcelable.Creator<Dimensions> CREATOR = new Parcelable.Creator<Dimensions>() {
			@Override
			public Dimensions createFromParcel(Parcel in) {
				return new Dimensions();
			}
			
			@Override
			public Dimensions[] newArray(int size) {
				return new Dimensions[size];
			}
		};
	}
}
