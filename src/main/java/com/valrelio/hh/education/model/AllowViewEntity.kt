/*
 * Carries a title and a mutable selection flag through an Android Parcel; the writer and the
 * Creator must keep the same field order.
 */
package com.valrelio.hh.education.model

import android.os.Parcel
import android.os.Parcelable

data class AllowViewEntity(
    val title: String?,
    var isSelected: Boolean
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        // The flag is written as 1 or 0, and createFromParcel reads any nonzero Int back as true.
        parcel.writeInt(if (isSelected) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<AllowViewEntity> {
        override fun createFromParcel(parcel: Parcel): AllowViewEntity {
            // Reads the fields in the order they were written: the title first, then the flag.
            return AllowViewEntity(
                parcel.readString(),
                parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<AllowViewEntity?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AllowViewEntity> = Creator()
    }

}
