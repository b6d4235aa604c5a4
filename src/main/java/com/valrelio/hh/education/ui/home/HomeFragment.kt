/*
 * Runs the home screen: a list of institutes under a header row of banners, menus and a notice,
 * with data fetched through a HomeViewModel presenter and a one-shot AMap location fix that
 * decides which institutes load. initView wires the clicks and pull-to-refresh. onLazyInitView
 * builds the list, asks for permissions and starts the header loads. Either the location callback
 * or an UpAddressEvent stores coordinates in EduApplication and requests institute page 1.
 * observeData sends each LiveData result to the header adapter or into the shared institutes list.
 * Navigation and the location broadcast go through RxBus, and onDestroyView removes the
 * subscriptions made in registerEvents.
 */
package com.valrelio.hh.education.ui.home

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.valrelio.hh.education.EduApplication
import com.valrelio.hh.education.R
import com.valrelio.hh.education.UserDataManager
import com.valrelio.hh.education.UserPrefs
import com.valrelio.hh.education.adapter.HomeHeaderAdapter
import com.valrelio.hh.education.base.BaseObserver
import com.valrelio.hh.education.base.BasePresenter
import com.valrelio.hh.education.base.Callback
import com.valrelio.hh.education.base.MVVMFragment
import com.valrelio.hh.education.base.RxBus
import com.valrelio.hh.education.model.HomeBannerEntity
import com.valrelio.hh.education.model.HomeMenuEntity
import com.valrelio.hh.education.model.InstituteListEntity
import com.valrelio.hh.education.model.MultiPageEntity
import com.valrelio.hh.education.model.NoticeListEntity
import com.valrelio.hh.education.model.event.StartBrotherEvent
import com.valrelio.hh.education.model.event.UpAddressEvent
import com.valrelio.hh.education.model.event.UpLocationEvent
import com.valrelio.hh.education.ui.institute.InstituteDetailFragment
import com.valrelio.hh.education.ui.institute.SelectCityFragment
import com.valrelio.hh.education.ui.message.MyMsgFragment
import com.valrelio.hh.education.widget.DividerItemDecoration
import com.hjq.permissions.OnPermission
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.renvafen.adapter.recyclerview.CommonAdapter
import com.renvafen.utils.ToastUtils
import com.renvafen.adapter.recyclerview.wrapper.HeaderWrapper
import com.renvafen.pullrefresh.PullRefreshLayout
import com.renvafen.pullrefresh.listener.PullRefreshCallback
import com.renvafen.utils.Logger
import com.renvafen.utils.UIUtils
import com.renvafen.widget.DividerLine

class HomeFragment : MVVMFragment<HomeViewModel>(), View.OnClickListener, AMapLocationListener {

    /**
     * The same list object is handed to the adapter on first setup. Later results clear and refill
     * it in place rather than replacing it.
     */
    private val institutes = ArrayList<InstituteListEntity>()
    /**
     * Wraps instituteAdapter so that one header view sits above the institute rows, and is the
     * adapter actually set on the RecyclerView.
     */
    private var headerAdapter: HeaderWrapper? = null
    private var instituteAdapter: HomeHeaderAdapter? = null

    //定位客户端
    private var locationClient: AMapLocationClient? = null
    //定位参数
    private var locationOption: AMapLocationClientOption? = null


    /**
     * 初始化列表
     */
    private fun setupInstituteList(list: ArrayList<InstituteListEntity>) {
        //适配器初始化
        if (instituteAdapter == null) {
            // Only the first call builds the adapter, layout manager, divider, header and click
            // listener, so the list argument matters only then. Later calls just notify the
            // wrapper and depend on the list having been refilled in place.
            instituteAdapter = HomeHeaderAdapter(context, list, R.layout.recycler_item_training_institute)
            //recycler初始化布局
            setLinearLayoutManager(requireView().findViewById(R.id.rv_training_institute), LinearLayoutManager.VERTICAL)
            requireView().findViewById<RecyclerView>(R.id.rv_training_institute).addItemDecoration(
                    DividerItemDecoration(mActivity, 0,
                            1, mActivity.resources.getColor(R.color.line_color)))
            // Created once together with instituteAdapter, so the else branch below can rely on it
            // being non-null.
            headerAdapter = HeaderWrapper(context,
                    instituteAdapter)
            val header = UIUtils.inflate(context, R.layout.header_home)
            // The header view is given to both the inner adapter and the wrapper. Later
            // setBanners, setMenus and setNotice calls go through the inner adapter.
            instituteAdapter?.bindHeader(header)
            headerAdapter?.addHeaderView(header)
            requireView().findViewById<RecyclerView>(R.id.rv_training_institute).adapter = headerAdapter
            instituteAdapter?.setOnItemClickListener(object : CommonAdapter.OnItemClickListener {
                override fun onItemClick(view: View?, position: Int) {
                    // Subtracts one for the single header row, so clicking wrapper position 3
                    // opens item 2.
                    val institute = instituteAdapter?.getItem(position - 1)
                    val bundle = Bundle()
                    // An institute that cannot be found is sent on as id 0.
                    bundle.putInt("institute_id", institute?.agencyId ?: 0)
                    RxBus.getInstance().post(
                            StartBrotherEvent(InstituteDetailFragment.newInstance(bundle))
                    )
                }
            })

        } else {
            headerAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * The location client is created only in the grant callback, so until then locationClient
     * stays null.
     */
    private fun requestLocationPermission() {
        XXPermissions.with(activity)
                .permission(Permission.Group.STORAGE)
                .permission(Permission.ACCESS_FINE_LOCATION)
                .request(object : OnPermission {
                    override fun hasPermission(granted: MutableList<String>, isAll: Boolean) {
                        initLocationClient()
                    }

                    // On denial only the label changes. locationClient stays null, so a later
                    // "again_location" event starts nothing.
                    override fun noPermission(denied: MutableList<String>, quick: Boolean) {
                        requireView().findViewById<TextView>(R.id.tv_location_name).text =
                                "定位失败"
                    }
                })
    }

    //初始化定位
    private fun initLocationClient() {
        //初始化client
        locationClient = AMapLocationClient(context)
        //设置定位监听
        locationClient?.setLocationListener(this)
        // All options are set before setLocationOption below. With setOnceLocation(true), each
        // startLocation call, here or on "again_location", asks for a single fix.
        locationOption = AMapLocationClientOption()
        //设置定位模式为AMapLocationMode.Battery_Saving，低功耗模式。
        locationOption?.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving)
        //设置是否返回地址信息
        locationOption?.setNeedAddress(true)
        //设置是否只定位一次
        locationOption?.setOnceLocation(true)
        //设置是否强制刷新WIFI
        locationOption?.setWifiActiveScan(true)
        //设置是否允许模拟位置
        locationOption?.setMockEnable(false)
        //设置定位间隔,单位毫秒
        locationOption?.setInterval(60 * 1000)
        //设置是否使用定位缓存
        locationOption?.setLocationCacheEnable(true)
        //给定位客户端对象设置定位参数
        locationClient?.setLocationOption(locationOption)
        //启动定位
        locationClient?.startLocation()
    }

    /**
     * Handles the two title views registered in initView. Both open another fragment by posting a
     * StartBrotherEvent.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.iv_title_message -> {
                RxBus.getInstance().post(
                        StartBrotherEvent(MyMsgFragment())
                )
            }
            R.id.tv_location_name -> {
                RxBus.getInstance().post(
                        StartBrotherEvent(SelectCityFragment())
                )
            }
            else -> {

            }
        }
    }

    /**
     * Stops, unregisters and destroys the client, then removes this fragment's RxBus subscriptions
     * so their handlers no longer call requireView after the view is gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        //销毁定位客户端，同时销毁本地定位服务。
        locationClient?.stopLocation()
        locationClient?.unRegisterLocationListener(this)
        locationClient?.onDestroy()
        locationOption = null
        RxBus.getInstance().removeSubscriptions(this)
    }
    /**
     * The institute list starts empty here. Institutes load only once a location fix or an
     * UpAddressEvent supplies coordinates, while banners, menus and notice load right away.
     */
    override fun onLazyInitView(savedInstanceState: Bundle?) {
        super.onLazyInitView(savedInstanceState)
        // Applied to the same two views whose click listeners initView sets.
        UserDataManager.hookClickListener(context, requireView().findViewById<TextView>(R.id.tv_location_name))
        UserDataManager.hookClickListener(context, requireView().findViewById<ImageView>(R.id.iv_title_message))

        requireView().findViewById<TextView>(R.id.tv_location_name).text = "定位中"

        setupInstituteList(institutes)

        requestLocationPermission()

        presenter?.loadBanner()

        presenter?.loadMenu()

        presenter?.loadNotice()

    }

    /**
     * errorCode 0 is the success path. The label shows aoiName unless it is a non-null empty
     * string, in which case it shows poiName.
     */
    override fun onLocationChanged(amapLocation: AMapLocation?) {
        // These defaults are never used, because the coordinates are read only on the success
        // path.
        var longitude = 0.0
        var latitude = 0.0
        if (amapLocation != null) {
            if (amapLocation.errorCode == 0) {
                //定位成功回调信息，设置相关消息
                Logger.i("AmapSuccess>>>" + amapLocation.toString())
                val poiName = amapLocation.poiName//获取定位位置名字
                val address = amapLocation.aoiName//地址
                longitude = amapLocation.longitude//获取经度
                latitude = amapLocation.latitude//获取纬度
                requireView().findViewById<TextView>(R.id.tv_location_name).text =
                        if (address?.isEmpty() == true) poiName else address
                // A fresh fix always reloads the list from page 1.
                presenter?.loadInstituteList(longitude, latitude, 1)

                // city receives the city name and locationName the text now shown in the location
                // label, matching the UpAddressEvent handler.
                EduApplication.getInstance()?.city = amapLocation.city
                // The label is read back after it was set above, so locationName matches whichever
                // of aoiName and poiName is shown.
                EduApplication.getInstance()?.locationName = requireView().findViewById<TextView>(R.id.tv_location_name).text.toString()
                EduApplication.getInstance()?.longitude = longitude
                EduApplication.getInstance()?.latitude = latitude

                // Broadcasts the city and coordinates to other RxBus subscribers. The
                // UpAddressEvent handler posts the same event type.
                RxBus.getInstance().post(
                        UpLocationEvent(amapLocation.city, amapLocation.latitude, amapLocation.longitude)
                )
            } else {
                //定位失败
                Logger.e("AmapError>>>" + "location Error, ErrCode:"
                        + amapLocation.errorCode + ", errInfo:"
                        + amapLocation.errorInfo)
                // No institute request is made on failure, so the list keeps whatever it showed
                // before.
                requireView().findViewById<TextView>(R.id.tv_location_name).text =
                        "定位失败"
            }
        } else {
            // A null result leaves the label at its in-progress text.
            Logger.e("定位返回数据异常")
        }
    }

    /**
     * Pauses the adapter's auto scroll while hidden. onSupportVisible resumes it.
     */
    override fun onSupportInvisible() {
        super.onSupportInvisible()
        instituteAdapter?.stopAutoScroll()
    }

    override fun onSupportVisible() {
        super.onSupportVisible()
        instituteAdapter?.startAutoScroll()
        // Unread counts are fetched only for a logged-in user. Otherwise the message dot is hidden
        // directly.
        if (UserPrefs.getInstance()?.isUserLoggedIn() == true) {
            presenter?.loadUnreadCount()
        } else {
            requireView().findViewById<DividerLine>(R.id.dl_message_dot).visibility = View.GONE
        }
    }

    /**
     * Registers this fragment as the click handler for the location label and message icon, and
     * hooks pull-to-refresh to loadData.
     */
    override fun initView(savedInstanceState: Bundle?) {
        setStatusBarColor(R.color.title_bar_color)
        requireView().findViewById<TextView>(R.id.tv_location_name).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.iv_title_message).setOnClickListener(this)

        requireView().findViewById<PullRefreshLayout>(R.id.pr_layout).setPullRefreshListener(object : PullRefreshCallback() {

            override fun onRefresh() {
                super.onRefresh()
                loadData()
            }

        })
    }

    override fun observeData() {
        super.observeData()
        // Each bindCallback links one presenter LiveData to a view update. Banner, menu and notice
        // results go into the header through instituteAdapter.
        bindCallback(presenter?.unreadCountLiveData, object : Callback<Int> {
            override fun accept(t: Int) {
                Logger.d("消息未读数量>>>" + t)
                // A count of 3 shows the dot, while 0 or a negative count hides it.
                requireView().findViewById<DividerLine>(R.id.dl_message_dot).visibility =
                        if (t <= 0) View.GONE else View.VISIBLE
            }

        })
        bindCallback(presenter?.bannerLiveData, object : Callback<ArrayList<HomeBannerEntity>> {
            override fun accept(entity: ArrayList<HomeBannerEntity>?) {
                instituteAdapter?.setBanners(entity)
            }

        })
        bindCallback(presenter?.menuLiveData, object : Callback<List<HomeMenuEntity>> {
            override fun accept(menu: List<HomeMenuEntity>?) {
                instituteAdapter?.setMenus(menu)
            }

        })
        bindCallback(presenter?.noticeLiveData, object : Callback<NoticeListEntity> {
            override fun accept(list: NoticeListEntity) {
                instituteAdapter?.setNotice(list)
            }

        })
        bindCallback(presenter?.instituteLiveData, object : Callback<MultiPageEntity<InstituteListEntity>> {
            override fun accept(institute: MultiPageEntity<InstituteListEntity>) {

                // Only a result not flagged isCache ends the refresh indicator.
                if (!institute.isCache) {
                    requireView().findViewById<PullRefreshLayout>(R.id.pr_layout).finishRefresh()
                }
                // Clears then refills the shared list. A null or empty page leaves it empty, and
                // setupInstituteList then only notifies the wrapper.
                institutes.clear()
                if (!institute.list.isNullOrEmpty()) {
                    institutes.addAll(institute.list!!)
                }
                setupInstituteList(institutes)
            }

        })
        // Any error string ends the refresh and is shown as a toast.
        bindCallback(presenter?.stringData, object : Callback<String> {
            override fun accept(error: String) {
                requireView().findViewById<PullRefreshLayout>(R.id.pr_layout).finishRefresh()
                ToastUtils.show(context, error)
            }

        })
    }

    /**
     * Reloads all four data sets. The institute request uses the coordinates last stored in
     * EduApplication, or 0.0 when there is no instance.
     */
    private fun loadData() {
        presenter?.loadBanner()
        presenter?.loadMenu()
        presenter?.loadNotice()
        presenter?.loadInstituteList(
                EduApplication.getInstance()?.longitude ?: 0.0,
                EduApplication.getInstance()?.latitude ?: 0.0,
                1)
    }

    /**
     * Both subscriptions are keyed by this fragment, which lets onDestroyView remove them
     * together.
     */
    override fun registerEvents() {
        super.registerEvents()
        RxBus.getInstance().addSubscription(
                this,
                RxBus.getInstance().toObservable(String::class.java)
                        .subscribeWith(object : BaseObserver<String>() {
                            override fun consume(action: String) {
                                when (action) {
                                    //重新定位
                                    "again_location" -> {
                                        // Restarts location after a 2-second delay posted on the
                                        // label view. Nothing starts if the client was never
                                        // created.
                                        requireView().findViewById<TextView>(R.id.tv_location_name).postDelayed({
                                            locationClient?.startLocation()
                                        }, 2 * 1000)
                                    }
                                    else -> {

                                    }
                                }
                            }
                        })
        )

        RxBus.getInstance().addSubscription(
                this,
                RxBus.getInstance().toObservable(UpAddressEvent::class.java)
                        .subscribeWith(object : BaseObserver<UpAddressEvent>() {
                            // Follows the success path of onLocationChanged, but takes the city,
                            // name and coordinates from the event, then reloads page 1 and
                            // rebroadcasts them as an UpLocationEvent.
                            override fun consume(upAddressEvent: UpAddressEvent) {
                                val longitude = upAddressEvent.longitude
                                val latitude = upAddressEvent.latitude
                                EduApplication.getInstance()?.city = upAddressEvent.city
                                EduApplication.getInstance()?.locationName = upAddressEvent.poiName
                                EduApplication.getInstance()?.longitude = longitude
                                EduApplication.getInstance()?.latitude = latitude
                                requireView().findViewById<TextView>(R.id.tv_location_name).text =
                                        upAddressEvent.poiName
                                presenter?.loadInstituteList(longitude, latitude, 1)
                                RxBus.getInstance().post(
                                        UpLocationEvent(upAddressEvent.city, upAddressEvent.latitude, upAddressEvent.longitude)
                                )
                            }
                        })
        )
    }

    override fun createPresenter(): HomeViewModel {
        // The presenter is built from the fragment's context.
        return HomeViewModel(context)
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_home
    }

    companion object {
        /**
         * Returns a fragment with an empty arguments bundle.
         */
        fun newInstance(): HomeFragment {
            val bundle = Bundle()
            val fragment = HomeFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
