/*
 * Shows an AMap map that either marks a location passed in the arguments (type 1) or lets the user
 * pick a point by dragging the map, then returns that point with a reverse-geocoded address (type
 * 2). The fragment is the map's LocationSource. When the map turns on my-location, activate builds
 * a battery-saving location client with a 10 s interval. Its fixes reach onLocationChanged, which
 * forwards them to the map for the blue dot and centres the camera on the first good fix.
 * onCameraChangeFinish records the map centre in cameraTarget for the send button, the map view is
 * created only after the enter animation ends, and the visibility callbacks pause and resume both
 * the map view and the location client.
 */
package com.valrelio.hh.education.ui.chat

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.view.View
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.LocationSource
import com.amap.api.maps.UiSettings
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.MyLocationStyle
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.geocoder.GeocodeResult
import com.amap.api.services.geocoder.GeocodeSearch
import com.amap.api.services.geocoder.RegeocodeQuery
import com.amap.api.services.geocoder.RegeocodeResult
import com.valrelio.hh.education.R
import com.renvafen.utils.Logger
import com.renvafen.utils.ToastUtils
import com.renvafen.fragmentation.BaseFragment
import kotlinx.android.synthetic.main.fragment_chat_map.*

/**
 * @Description： 地图 (定位和选择位置)
 */
class ChatMapFragment : BaseFragment(), AMapLocationListener, AMap.OnCameraChangeListener, LocationSource {
    // Values other than 1 and 2 get neither the passed-location marker nor the send button.
    private var mapType: Int = 0 //1 显示位置, 2.选择位置

    // Read from "from_location"; only type 1 uses it, to centre the camera and place the marker.
    private var fromLocation: LatLng? = null
    // Obtained from mapView in onEnterAnimationEnd and null before then, so the safe calls in
    // setupMap and onLocationChanged do nothing until the map exists.
    private var aMap: AMap? = null
    //定位客户端
    private var locationClient: AMapLocationClient? = null
    //声明mLocationOption对象
    private var locationOption: AMapLocationClientOption? = null
    //定位监听
    private var locationListener: LocationSource.OnLocationChangedListener? = null

    // Latest successful device fix; only the first one is used to centre the camera.
    private var currentLatLng: LatLng? = null
    // Map centre after the last finished camera move, i.e. the point under iv_location_tag in type
    // 2; it stays null until a move has finished, and then the send button only shows a toast.
    private var cameraTarget: LatLng? = null

    // Keeps the first-fix zoom and centring to one run, so fixes every 10 s do not pull
    // the camera back from where the user dragged it.
    private var firstLocate = true

    companion object {
        /**
         * args should carry "type" and, for type 1, "from_location"; initView reads both back.
         */
        fun newInstance(args: Bundle): ChatMapFragment {
            val fragment = ChatMapFragment()
            fragment.arguments = args
            return fragment
        }
    }

    // Pauses the map view and stops location updates while the fragment is hidden;
    // onSupportVisible restarts both.
    override fun onSupportInvisible() {
        super.onSupportInvisible()
        mapView.onPause()
        locationClient?.stopLocation()
    }

    override fun onSupportVisible() {
        super.onSupportVisible()
        // mapView.onResume is skipped until aMap is set, which happens only after
        // onEnterAnimationEnd has called mapView.onCreate.
        if (mapView != null && aMap != null) {
            mapView.onResume()
        }
        // Does nothing before activate has created the client or after deactivate has cleared it.
        locationClient?.startLocation()
    }

    // The MapView does not get the fragment lifecycle by itself, so state saving and destruction
    // are forwarded here.
    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        mapView.onSaveInstanceState(outState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mapView.onDestroy()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_chat_map
    }

    override fun initView(savedInstanceState: Bundle?) {
        setStatusBarColor(R.color.title_bar_color)
        title_bar.setLeftLayoutClickListener {
            pop()
        }
        // arguments is read without a null check, so the fragment is expected to come from
        // newInstance.
        mapType = arguments.getInt("type")
        fromLocation = arguments.getParcelable("from_location")

        if (mapType == 2) {
            title_bar.setRightTitle(getString(R.string.button_send))
            title_bar.setRightTitleClickListener {
                // A null cameraTarget means no camera move has finished yet.
                if (cameraTarget != null) {
                    mActivity.showLoading()
                    // A new GeocodeSearch is made on each tap, and its answer arrives
                    // asynchronously in onRegeocodeSearched.
                    val geocoderSearch = GeocodeSearch(mContext)
                    geocoderSearch.setOnGeocodeSearchListener(object : GeocodeSearch.OnGeocodeSearchListener {
                        override fun onGeocodeSearched(geocodeResult: GeocodeResult?, i: Int) {
                        }

                        override fun onRegeocodeSearched(result: RegeocodeResult?, i: Int) {
                            // address is null when the result or its regeocodeAddress is null; the
                            // point is still returned, with a null "to_address".
                            val address = result?.run {
                                regeocodeAddress?.run {
                                    formatAddress
                                }
                            }
                            Logger.d("地址>>>>$address")
                            mActivity.hideLoading()
                            val bundle = Bundle()
                            bundle.putParcelable("to_location", cameraTarget)
                            bundle.putString("to_address", address)
                            // The caller gets RESULT_OK with "to_location", which is cameraTarget
                            // as it stands when the reply arrives, and "to_address".
                            setFragmentResult(Activity.RESULT_OK, bundle)
                            pop()
                        }
                    })
                    //逆编码地址转换和城市信息
                    val query = RegeocodeQuery(LatLonPoint(cameraTarget?.latitude
                            ?: 0.0, cameraTarget?.longitude ?: 0.0), 200f, GeocodeSearch.AMAP)
                    // Asks for the address within a 200-metre radius of cameraTarget using AMap
                    // coordinates.
                    geocoderSearch.getFromLocationAsyn(query)
                } else ToastUtils.show(mContext, "请选择您的位置")

            }
            // The pin overlay is shown only when picking, and marks the map centre that
            // cameraTarget records.
            iv_location_tag.visibility = View.VISIBLE
        }
    }

    // The map view is created here rather than in initView, so aMap exists and setupMap runs only
    // once the enter animation has ended.
    override fun onEnterAnimationEnd(savedInstanceState: Bundle?) {
        super.onEnterAnimationEnd(savedInstanceState)
        mapView.onCreate(savedInstanceState)
        if (aMap == null) {
            aMap = mapView.getMap()
        }
        //初始化设置
        setupMap()
    }

    // Registers this fragment as the location source and camera listener first, then enables
    // my-location last, which makes the map call activate and start the fixes.
    private fun setupMap() {
        aMap?.setLocationSource(this)
        aMap?.setOnCameraChangeListener(this)

        val myLocationStyle = MyLocationStyle()
        myLocationStyle.myLocationType(5)
        myLocationStyle.showMyLocation(true)

        myLocationStyle.interval(10000)//定位间隔 10 秒
        myLocationStyle.strokeColor(resources.getColor(R.color.colorPrimary))
        myLocationStyle.strokeWidth(0F) //设置定位蓝点精度圆圈的边框宽度的方法。
        myLocationStyle.radiusFillColor(Color.argb(0, 0, 0, 0)) //设置定位蓝点精度圆圈的填充颜色的方法。

        aMap?.setMyLocationStyle(myLocationStyle)
        val uiSettings: UiSettings? = aMap?.uiSettings
        uiSettings?.isMyLocationButtonEnabled = false//设置默认定位按钮是否显示，非必需设置。
        uiSettings?.isZoomControlsEnabled = false

        if (mapType == 1) {
            // Type 1 centres on the passed "from_location" and marks it at once, with or without
            // a device fix.
            aMap?.moveCamera(CameraUpdateFactory.zoomTo(17f))
            aMap?.moveCamera(CameraUpdateFactory.changeLatLng(fromLocation))

            //在传入的位置添加标记
            val options = MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(this.resources, R.drawable.ic_map_location_tag)))
                    .position(fromLocation)
                    .zIndex(5f)
                    .draggable(false)
            aMap?.addMarker(options)
            // Clearing firstLocate stops onLocationChanged from moving the camera away from
            // fromLocation to the device fix.
            firstLocate = false
        }
        aMap?.isMyLocationEnabled = true
    }

    override fun onCameraChange(cameraPosition: CameraPosition?) {

    }

    // Only finished moves are kept, since onCameraChange is left empty; a null cameraPosition
    // resets cameraTarget to null.
    override fun onCameraChangeFinish(cameraPosition: CameraPosition?) {
        cameraTarget = cameraPosition?.run {
            target
        }
    }

    // A non-null fix with errorCode 0 updates the blue dot and currentLatLng; a failed fix is only
    // logged, and a null location is ignored.
    override fun onLocationChanged(location: AMapLocation?) {
        if (location != null) {
            if (location.errorCode == 0) {
                Logger.i("AmapSuccess>>>" + location.toString())
                // locationListener is null after deactivate, and then the dot is not updated.
                locationListener?.onLocationChanged(location)// 显示系统小蓝点
                currentLatLng = LatLng(location.latitude, location.longitude)
                // In type 2, a first good fix at (30.0, 120.0) zooms to 17 and centres there; a
                // fix 10 s later only moves the blue dot.
                if (firstLocate) {
                    aMap?.moveCamera(CameraUpdateFactory.zoomTo(17f))
                    aMap?.moveCamera(CameraUpdateFactory.changeLatLng(currentLatLng))
                    // Cleared only after a successful fix, so the first good fix does the initial
                    // positioning. Type 1 has done its own in setupMap.
                    firstLocate = false
                }
            } else {
                //定位失败时，可通过ErrCode（错误码）信息来确定失败的原因，errInfo是错误信息。
                Logger.e("AmapError>>>location Error, ErrCode:" + location.getErrorCode() + ", errInfo:" + location.getErrorInfo())
            }
        }
    }

    // Called by the map once my-location is enabled. The client is built only while locationClient
    // is null, so a repeated activate only replaces the listener.
    override fun activate(onLocationChangedListener: LocationSource.OnLocationChangedListener) {
        locationListener = onLocationChangedListener
        if (locationClient == null) {
            locationClient = AMapLocationClient(mContext)
            locationClient?.setLocationListener(this)
            locationOption = AMapLocationClientOption()
            // 设置定位模式为低功耗模式
            locationOption?.locationMode = AMapLocationClientOption.AMapLocationMode.Battery_Saving
            // 设置定位间隔,单位毫秒
            locationOption?.setInterval(10000)
            // 设置定位参数
            locationClient?.setLocationOption(locationOption)
            // 开始连续定位
            locationClient?.startLocation()
        }
    }

    // Stops and destroys the client, then clears it, so a later activate builds a fresh one; until
    // then onSupportVisible's startLocation does nothing.
    override fun deactivate() {
        locationListener = null
        if (locationClient != null) {
            locationClient?.stopLocation()
            locationClient?.onDestroy()
        }
        locationClient = null
        locationOption = null
    }
}
