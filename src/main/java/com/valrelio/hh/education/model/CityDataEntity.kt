/*
 * Holds a hot-city list and a full city list, and each full-list entry orders itself by its index
 * string.
 */
package com.valrelio.hh.education.model

import java.util.ArrayList

data class CityDataEntity (val hotCityList: ArrayList<HotCityListBean>?, val cityList: ArrayList<CityListBean>?){
    data class HotCityListBean(val cityName:String?,val cityCode:String?)

    data class CityListBean( var index: String?, val label: String?, val name: String?, val pinyin: String?, val zip: String?) : Comparable<CityListBean> {
        // A missing index sorts as "#"
        override operator fun compareTo(other: CityListBean): Int {
            // Uses plain String order, so a missing index, read as "#", sorts before "A" because
            // '#' has the lower character code.
            return (index ?: "#")?.compareTo(other.index ?: "#") ?: -1
        }
    }
}
