/*
 * Holds one audio group's display name, short name, SSID and password, and makes it Parcelable so
 * it can travel in a Bundle.
 */
package de.meldarix.smartbox.observer.audiogroup

import android.os.Parcel
import android.os.Parcelable

class AudioGroup(val displayName: String, val shortName: String, val ssid: String, val password: String
) : Parcelable {
     /**
      * Reads the four strings in the same order writeToParcel writes them; a null entry throws
      * through the !! operator.
      */
     constructor(parcel: Parcel) : this(
          parcel.readString()!!,
          parcel.readString()!!,
          parcel.readString()!!,
          parcel.readString()!!
     ) {
     }

     override fun writeToParcel(parcel: Parcel, flags: Int) {
          parcel.writeString(displayName)
          parcel.writeString(shortName)
          parcel.writeString(ssid)
          parcel.writeString(password)
     }

     override fun describeContents(): Int {
          return 0
     }

     /**
      * The Parcelable framework uses CREATOR to rebuild single instances and arrays.
      */
     companion object CREATOR : Parcelable.Creator<AudioGroup> {
          override fun createFromParcel(parcel: Parcel): AudioGroup {
               return AudioGroup(parcel)
          }

          override fun newArray(size: Int): Array<AudioGroup?> {
               return arrayOfNulls(size)
          }
     }
}
