package com.valrelio.hh.education.base

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.renvafen.adapter.recyclerview.wrapper.LoadMoreWrapper
import com.renvafen.fragmentation.BaseFragment
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * A page driven by a presenter: createPresenter makes it in onCreate, and once the view exists
 * (after initView) observeData binds its holders and registerEvents subscribes to bus events.
 * The disposables added here (timers that write into the views) are disposed with the view; in
 * onDestroy the presenter is released.
 */
abstract class MVVMFragment<P : BasePresenter> : BaseFragment() {

    protected var presenter: P? = null
        private set
    private val disposables = CompositeDisposable()

    protected abstract fun createPresenter(): P

    protected open fun observeData() {
    }

    protected open fun registerEvents() {
    }

    /**
     * Asked for by the footer of a wrapper made with createLoadMoreWrapper when it comes into view.
     */
    protected open fun loadNextPage() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = createPresenter()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        observeData()
        registerEvents()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        disposables.clear()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter?.release()
        presenter = null
    }

    /**
     * Routes what the presenter posts to the holder to the callback until the presenter is released.
     */
    protected fun <T> bindCallback(holder: CallbackHolder<T>?, callback: Callback<T>) {
        if (holder != null) {
            presenter?.bindCallback(holder, callback)
        }
    }

    protected fun addDisposable(disposable: Disposable?) {
        if (disposable != null) {
            disposables.add(disposable)
        }
    }

    protected fun setLinearLayoutManager(recyclerView: RecyclerView?, orientation: Int) {
        recyclerView?.layoutManager = LinearLayoutManager(context, orientation, false)
    }

    /**
     * Wraps the adapter with a load-more footer that calls loadNextPage, posted to the
     * RecyclerView so the request starts outside its layout pass.
     */
    protected fun createLoadMoreWrapper(adapter: RecyclerView.Adapter<*>?, recyclerView: RecyclerView?): LoadMoreWrapper {
        val wrapper = LoadMoreWrapper(context, adapter)
        wrapper.setOnLoadMoreListener { recyclerView?.post { loadNextPage() } }
        return wrapper
    }
}
