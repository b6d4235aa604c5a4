/*
 * A screen for picking a city, searching for an address in it, or opening a nearby institute.
 * After the enter animation it asks the view model for institutes near the app's stored
 * coordinates and for the city list. The observeData callbacks refill the backing lists, then
 * build or refresh the adapters. Tapping the city header switches between the institute list and
 * the city panel. Search text either filters the city panel or requests address tips for the
 * current city label; picking a tip posts UpAddressEvent on RxBus and pops the fragment, while
 * UpLocationEvent reloads the institute list.
 */
package com.valrelio.hh.education.ui.institute

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.amap.api.services.help.Tip
import com.valrelio.hh.education.EduApplication
import com.valrelio.hh.education.R
import com.valrelio.hh.education.adapter.AddressTipAdapter
import com.valrelio.hh.education.adapter.CityListAdapter
import com.valrelio.hh.education.adapter.RelocateAdapter
import com.valrelio.hh.education.base.BaseObserver
import com.valrelio.hh.education.base.BasePresenter
import com.valrelio.hh.education.base.Callback
import com.valrelio.hh.education.base.MVVMFragment
import com.valrelio.hh.education.base.RxBus
import com.valrelio.hh.education.model.CityDataEntity
import com.valrelio.hh.education.model.InstituteListEntity
import com.valrelio.hh.education.model.MultiPageEntity
import com.valrelio.hh.education.model.event.UpAddressEvent
import com.valrelio.hh.education.model.event.UpLocationEvent
import com.valrelio.hh.education.widget.DividerItemDecoration
import com.jakewharton.rxbinding2.widget.RxTextView
import com.renvafen.adapter.recyclerview.CommonAdapter
import com.renvafen.utils.UIUtils
import com.renvafen.adapter.recyclerview.wrapper.EmptyWrapper
import com.renvafen.adapter.recyclerview.wrapper.HeaderWrapper
import com.renvafen.utils.ToastUtils

import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.fragment_select_city.*

class SelectCityFragment : MVVMFragment<InstituteViewModel>() {

    override fun getLayoutId(): Int {
        return R.layout.fragment_select_city
    }

    override fun createPresenter(): InstituteViewModel {
        return InstituteViewModel(context)
    }

    // instituteList and tipList are shared with their adapters and refilled in place by
    // observeData, so the adapters see new data without being rebuilt.
    private val instituteList = ArrayList<InstituteListEntity>()
    private val tipList = ArrayList<Tip>()
    // This outermost wrapper is what rv_institute_list displays, so refreshes are sent to it
    // rather than to instituteAdapter.
    private var headerAdapter: HeaderWrapper?=null
    private var instituteAdapter: RelocateAdapter? = null
    private var cityAdapter: CityListAdapter? = null
    private var searchAdapter: AddressTipAdapter? = null
    // The first call builds the chain RelocateAdapter inside EmptyWrapper inside HeaderWrapper and
    // wires the click listener; later calls only notify, because the adapter still holds the same
    // list object.
    private fun showInstituteList(instituteList:ArrayList<InstituteListEntity>){
        if (instituteAdapter == null ){
            instituteAdapter= RelocateAdapter(context,instituteList,R.layout.recycler_item_institute_select)
            setLinearLayoutManager(rv_institute_list, LinearLayout.VERTICAL)
            rv_institute_list.addItemDecoration(DividerItemDecoration(
                    mActivity, 0, 1,
                    mActivity.resources.getColor(R.color.line_color)))
            // The empty view replaces the rows when the list has no items, and its title is set on
            // each bind.
            val emptyAdapter=object :EmptyWrapper(context,instituteAdapter){
                override fun onBindEmptyView(emptyView: View) {
                    super.onBindEmptyView(emptyView)
                    val tvEmptyTitle = emptyView.findViewById<TextView>(R.id.tv_empty_title)
                    tvEmptyTitle.text="附近暂无机构"
                }

            }
            emptyAdapter.setEmptyView(R.layout.view_loading_data_empty)
            headerAdapter= HeaderWrapper(context,emptyAdapter)
            var headerView=UIUtils.inflate(context,R.layout.header_select_address)
            // The same header view goes both to instituteAdapter and to the wrapper;
            // registerEvents later calls resetLocationText on this adapter.
            instituteAdapter?.bindHeader(headerView)
            headerAdapter?.addHeaderView(headerView)
            rv_institute_list.adapter = headerAdapter
            instituteAdapter?.setOnItemClickListener(object : CommonAdapter.OnItemClickListener{
                override fun onItemClick(v: View?, position: Int) {
                    // position 0 is the header view
                    var institute = instituteAdapter?.getItem(position-1)
                    var  bundle =  Bundle()
                    // Tapping position 3 reads item 2 because of the header offset; if no item is
                    // found, 0 is passed as the id.
                    bundle.putInt("institute_id",institute?.agencyId ?:0)
                    start(InstituteDetailFragment.newInstance(bundle))

                }

            })
        }else {
            // The adapter holds this fragment's instituteList, which observeData refills in
            // place, so notifying the outer wrapper is enough to redraw rows and the header and to
            // switch the empty view.
            headerAdapter?.notifyDataSetChanged()
        }



    }
    // Unlike the other show methods, this one creates a new adapter and listener on every call and
    // binds the sidebar to the list view.
    private fun showCityList(cityList:ArrayList<CityDataEntity.CityListBean>){
        cityAdapter= CityListAdapter(context,cityList,R.layout.list_item_select_city)
        lv_sidebar.setListView(lv_select_city)
        lv_select_city.adapter=cityAdapter

        lv_select_city.setOnItemClickListener { parent, view, position, id ->
            val cityBean = cityAdapter?.getItem(position)

            rv_institute_list.visibility=View.VISIBLE
            fl_select_city.visibility=View.GONE
            // This label is later sent as the token for input tips and as the city in
            // UpAddressEvent.
            tv_select_city.text=cityBean?.name
            iv_select_arrow.isSelected=(false)
            // Clearing fires textChanges with empty text while the panel is already GONE, so
            // onTextChanged takes its last branch: it clears the tips and shows the institute
            // list.
            et_search_city.text.clear()
            et_search_city.hint="请输入您所在的地理位置"
            resetSearchState()
        }
    }

    // The adapter is created once; later tip results only notify, since tipList is refilled in
    // place.
    private fun showSearchTips(tipList:ArrayList<Tip>){
        if (searchAdapter ==null){
            searchAdapter =AddressTipAdapter(context,tipList,R.layout.recycler_item_search_address)
            setLinearLayoutManager(rv_search_address, LinearLayout.VERTICAL)
            rv_search_address.addItemDecoration(DividerItemDecoration(
                    mActivity, 0, 1,
                    mActivity.resources.getColor(R.color.line_color)))
            rv_search_address.adapter = searchAdapter
            searchAdapter?.setOnItemClickListener(object : CommonAdapter.OnItemClickListener{
                override fun onItemClick(v: View?, position: Int) {
                    var tip=  searchAdapter?.getItem(position)
                    // The event carries the city label, the tip name and its coordinates; a tip
                    // without a point sends 0.0 for both.
                    RxBus.getInstance().post(UpAddressEvent(
                            tv_select_city.getText().toString(),tip?.name,
                            tip?.point?.latitude ?: 0.0,
                            tip?.point?.longitude ?: 0.0))
                    pop()
                }

            })

            // Returning false leaves the touch unconsumed, so scrolling and row clicks still work.
            rv_search_address.setOnTouchListener { v, event ->
                resetSearchState()
                false
            }
        }else {
            searchAdapter?.notifyDataSetChanged()
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with addSubscription in registerEvents, keyed by this fragment, so location events stop
        // touching views after the view is gone.
        RxBus.getInstance().removeSubscriptions(this)
        resetSearchState()


    }

    override fun onEnterAnimationEnd(savedInstanceState: Bundle?) {
        super.onEnterAnimationEnd(savedInstanceState)

        // Without stored coordinates the request uses 0.0, 0.0, always for page 1; the city label
        // falls back to a placeholder text.
        var longitude = EduApplication.getInstance()?.longitude ?: 0.0
        var latitude = EduApplication.getInstance()?.latitude  ?: 0.0

        presenter?.loadInstituteList(longitude,latitude,1)
        var city = EduApplication.getInstance()?.city?:"定位中"
        tv_select_city.text=city
        presenter?.loadCityData()

    }

    override fun initView(savedInstanceState: Bundle?) {
        setStatusBarColor(R.color.title_bar_color)
        title_bar.setLeftLayoutClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                pop()
            }

        })

        // iv_select_arrow.isSelected is the panel state: true means the city panel is open. A
        // click shows the opposite view set and then flips the flag; both cases hide the search
        // results.
        ll_select_city.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                if (iv_select_arrow.isSelected){
                    et_search_city.hint="请输入您所在的地理位置"
                    rv_institute_list.visibility=View.VISIBLE
                    fl_select_city.visibility=View.GONE
                    rv_search_address.visibility=View.GONE
                }else {
                    et_search_city.hint="搜索城市/行政区"
                    rv_institute_list.visibility=View.GONE
                    fl_select_city.visibility=View.VISIBLE
                    rv_search_address.visibility=View.GONE
                }
                iv_select_arrow.isSelected=(!iv_select_arrow.isSelected)

            }

        })
        // RxBinding's textChanges also emits the current text on subscribe, so this runs once at
        // setup.
        RxTextView.textChanges(et_search_city).subscribe(object :Consumer<CharSequence>{
            override fun accept(t: CharSequence) {
                onTextChanged(t)

            }

            // There are three cases. With the panel visible, the city list is filtered. Otherwise,
            // non-empty text requests tips scoped to the city label: typing "a" asks for "a" in
            // the shown city. Empty text clears the tips and shows the institutes again.
            fun onTextChanged(text:CharSequence) {
                if (fl_select_city.visibility == View.VISIBLE){
                    this@SelectCityFragment.cityAdapter?.getFilter()?.filter(text)
                }else if (text.length>0){
                    val tvToken = tv_select_city.text.toString()
                    presenter?.requestInputTips(text.toString(),tvToken)

                }else {
                    searchAdapter?.clear()
                    rv_institute_list.visibility = View.VISIBLE
                    rv_search_address.visibility = View.GONE

                }
            }

        })
    }


    /**
     * 观察ViewModel属性
     */
    protected override fun observeData() {
        super.observeData()
        bindCallback(presenter?.instituteListHolder, object : Callback<MultiPageEntity<InstituteListEntity>> {
            override fun accept(t: MultiPageEntity<InstituteListEntity>) {
                // A page with a null list leaves instituteList empty, so the wrapper shows the
                // empty view.
                instituteList.clear()
                t.list?.let {
                    instituteList.addAll(it)
                }
                showInstituteList(instituteList)
            }

        })

        bindCallback(presenter?.cityDataHolder, object : Callback<CityDataEntity> {
            override fun accept(cityData: CityDataEntity?) {
                // A response without a city list is ignored and keeps the current adapter.
                cityData?.cityList?.let {
                    showCityList(it)
                }
            }
        })
        bindCallback(presenter?.tipListHolder, object : Callback<List<Tip>> {
            override fun accept(tips: List<Tip>?) {
                tipList.clear()
                tips?.let {
                    tipList.addAll(tips)
                }
                // Any tip result, even an empty one, switches the screen from institutes to the
                // search list.
                rv_institute_list.visibility = View.GONE
                rv_search_address.visibility = View.VISIBLE
                showSearchTips(tipList)
            }

        })
        bindCallback(presenter?.stringData, object : Callback<String?> {
            override fun accept(message: String?) {

                // Messages published through stringData are shown as toasts.
                ToastUtils.show(context,message)
            }

        })
    }


    ///////////////////////////////////////////////////////////////////////////
    // 注册eventbus注册监听方法
    //
    ///////////////////////////////////////////////////////////////////////////
    override fun registerEvents() {
        super.registerEvents()
        // The subscription is keyed by this fragment so that onDestroyView can remove it.
        RxBus.getInstance().addSubscription(this, RxBus.getInstance().toObservable(UpLocationEvent::class.java)
                .subscribeWith(object : BaseObserver<UpLocationEvent>() {
                    override fun consume(bean: UpLocationEvent?) {
                        var longitude = EduApplication.getInstance()?.longitude ?: 0.0
                        var latitude = EduApplication.getInstance()?.latitude  ?: 0.0

                        // A location update reloads page 1 from the app's current coordinates, not
                        // from the event; only the city label comes from the event.
                        presenter?.loadInstituteList(longitude,latitude,1)
                        tv_select_city.text=bean?.city
                        instituteAdapter?.resetLocationText()


                    }
                }))

    }

    private fun resetSearchState() {
    }
}
