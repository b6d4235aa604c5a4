/*
 * Carries a title and a mutable selection flag that can travel through a Parcel, written and read
 * field by field in matching order.
 */
package com.valrelio.hh.education.model

import android.os.Parcel
import android.os.Parcelable

data class IssueClassifyEntity(val title: String?,

                               var isSelected: Boolean) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        // The flag is stored as an int, 1 for true and 0 for false, after the title.
        parcel.writeInt((if (isSelected) 1 else 0))
    }

    class Creator : Parcelable.Creator<IssueClassifyEntity> {

        override fun createFromParcel(source: Parcel): IssueClassifyEntity {
            // Reads the title and then the int in the same order they were written; any nonzero
            // int becomes true.
            return IssueClassifyEntity(source.readString(), source.readInt() != 0)
        }

        override fun newArray(size: Int): Array<IssueClassifyEntity?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which Android looks up by that name.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<IssueClassifyEntity> = Creator()
    }
}
