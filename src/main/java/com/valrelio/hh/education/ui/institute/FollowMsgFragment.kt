/*
 * Shows a vertical list of articles, fetched page by page through the view model's
 * loadFollowArticles, with pull-to-refresh and load more. onRefresh resets page to 1 and isLoading
 * to false. loadNextPage sets isLoading, so the articleListHolder handler appends instead of
 * replacing. setupRecycler builds the adapter chain on the first response and afterwards only
 * notifies it. Tapping an article renders it into a local HTML page shown in WebViewFragment,
 * reports the read, and raises the read count shown in the list.
 */
package com.valrelio.hh.education.ui.institute

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.widget.TextView

import com.valrelio.hh.education.R
import com.valrelio.hh.education.adapter.ArticleListAdapter
import com.valrelio.hh.education.base.Callback
import com.valrelio.hh.education.base.MVVMFragment
import com.valrelio.hh.education.model.ArticleListEntity
import com.valrelio.hh.education.model.MultiPageEntity
import com.valrelio.hh.education.ui.web.WebViewFragment
import com.renvafen.adapter.recyclerview.CommonAdapter
import com.renvafen.adapter.recyclerview.wrapper.EmptyWrapper
import com.renvafen.adapter.recyclerview.wrapper.LoadMoreWrapper
import com.renvafen.utils.Logger
import com.renvafen.utils.ToastUtils
import com.renvafen.pullrefresh.PullRefreshLayout
import com.renvafen.pullrefresh.listener.PullRefreshCallback
import com.renvafen.widget.AppTitleBar

/**
 * 机构的最新动态列表<br></br>
 */
class FollowMsgFragment : MVVMFragment<InstituteViewModel>() {
    override fun getLayoutId(): Int {
        return R.layout.fragment_follow_msg
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onEnterAnimationEnd(savedInstanceState: Bundle?) {
        super.onEnterAnimationEnd(savedInstanceState)
        // 使用刷新控件
        requireView().findViewById<PullRefreshLayout>(R.id.pr_layout).autoRefresh()
    }

    override fun initView(savedInstanceState: Bundle?) {
        // 修改状态栏背景颜色
        setStatusBarColor(R.color.title_bar_color)

        requireView().findViewById<AppTitleBar>(R.id.title_bar).setLeftLayoutClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                pop()
            }
        })

        requireView().findViewById<PullRefreshLayout>(R.id.pr_layout).setPullRefreshListener(object : PullRefreshCallback() {
            override fun onRefresh() {
                super.onRefresh()
                // The call is qualified because an unqualified onRefresh() inside the callback
                // object would resolve to the callback's own method.
                this@FollowMsgFragment.onRefresh()
            }
        })
    }

    override fun createPresenter(): InstituteViewModel {
        return newPresenter()
    }

    protected fun newPresenter(): InstituteViewModel {
        return InstituteViewModel(context)
    }

    /**
     * 观察数据
     */
    protected override fun observeData() {
        super.observeData()

        // 获取文章列表
        bindCallback(presenter?.articleListHolder, Callback<MultiPageEntity<ArticleListEntity>> {

            // A response marked as cache leaves the refresh indicator running; only a non-cache
            // response ends it.
            if (!it.isCache) {
                requireView().findViewById<PullRefreshLayout>(R.id.pr_layout).finishRefresh()
            }

            val list = it.list
            // For example, loadMorePage 2 returned by a refresh replaces the list, turns on the
            // load-more footer and makes the next loadNextPage request page 2.
            if (list != null && !list.isEmpty()) {

                // 设置分页页码
                page = it.loadMorePage

                if (isLoading) {
                    articleList.addAll(list)
                } else {
                    articleList.clear()
                    articleList.addAll(list)

                    // 显示正在加载更多
                    wrapperAdapter?.setHasMoreData()
                }
                setupRecycler(articleList)
            } else {
                // An empty or null result ends paging when loading more; otherwise it clears the
                // list so the empty view appears.
                if (isLoading) {
                    wrapperAdapter?.setNoMoreData()
                } else {
                    articleList.clear()
                    setupRecycler(articleList)
                }
            }
        })
        bindCallback(presenter?.stringData, Callback<String> {
            // Errors stop the refresh indicator and mark load more as failed before the message is
            // shown.
            requireView().findViewById<PullRefreshLayout>(R.id.pr_layout).finishRefresh()

            wrapperAdapter?.setLoadMoreFailed()
            ToastUtils.show(context, it)
        })
    }

    private fun onRefresh() {
        // Resetting both makes the next response replace articleList rather than append to it.
        isLoading = false
        page = 1
        // 获取新闻列表
        presenter?.loadFollowArticles(page)
    }

    override fun loadNextPage() {
        // Unlike a refresh, this keeps page as set by the last non-empty response.
        isLoading = true
        Logger.d("正在加载第: ${page}页数据.........")
        presenter?.loadFollowArticles(page)
    }

    /**
     * Stays null until the first response; setupRecycler checks it to choose between building the
     * list and only notifying it.
     */
    private var adapter: ArticleListAdapter? = null
    private var wrapperAdapter: LoadMoreWrapper? = null

    private var isLoading: Boolean = false
    /**
     * The same instance is passed to ArticleListAdapter, so in-place changes show once the wrapper
     * is notified.
     */
    private val articleList = ArrayList<ArticleListEntity>()
    private var page = 1

    /**
     * 设置文章列表
     */
    private fun setupRecycler(articleList: ArrayList<ArticleListEntity>) {

        // Runs once and wraps ArticleListAdapter in EmptyWrapper and then in the load-more
        // wrapper.
        if (adapter == null) {

            adapter = ArticleListAdapter(context, articleList,
                    R.layout.recycler_item_follow_message)

            setLinearLayoutManager(requireView().findViewById<RecyclerView>(R.id.rv_follow_msg), 1)

            // 设置空数据视图与加载更多
            val emptyWrapper = object : EmptyWrapper(context, adapter) {
                override fun onBindEmptyView(emptyView: View) {
                    super.onBindEmptyView(emptyView)
                    emptyView.findViewById<TextView>(R.id.tv_empty_title).text = "暂无数据"
                }
            }.apply { setEmptyView(R.layout.view_loading_data_empty) }
            wrapperAdapter = createLoadMoreWrapper(emptyWrapper,
                    requireView().findViewById<RecyclerView>(R.id.rv_follow_msg))

            requireView().findViewById<RecyclerView>(R.id.rv_follow_msg).adapter = wrapperAdapter
            adapter?.setOnItemClickListener(object : CommonAdapter.OnItemClickListener {
                override fun onItemClick(itemView: View?, position: Int) {
                    // position indexes the inner adapter's items; a null article yields an empty
                    // title, agency and time.
                    val article = adapter?.getItem(position)

                    // 拼接HTML
                    val htmlBuilder = StringBuilder()
                    // html头部结构
                    htmlBuilder.append("<!DOCTYPE html>\n" +
                            "<html>\n" +
                            "<head>\n" +
                            "<meta charset=\"utf-8\">\n" +
                            "<title>内容详情</title>\n" +
                            "<meta name=\"viewport\" content=\"width=device-width, user-scalable=no, initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0\">\n" +
                            "<style type=\"text/css\">\n" +
                            ".box p {\n" +
                            "font-size: 13px;\n" +
                            "color: #7D7D7D;\n" +
                            "}\n" +
                            "</style>\n" +
                            "</head>\n" +
                            "<body>\n" +
                            "<div class=\"box\">\n")

                    // 添加标题与内容
                    htmlBuilder.append("<h3>").append(htmlText(article?.newsTitle)).append("</h3>\n")
                    // Agency name and creation time, like the title, pass through htmlText, so
                    // characters such as < or & show as text.
                    htmlBuilder.append("<p><spen>").append(htmlText(article?.agencyName)).append("</spen>&nbsp;&nbsp;&nbsp;&nbsp;")
                    htmlBuilder.append("<spen>").append(htmlText(article?.createTime)).append("</spen></p>\n")

                    // newsText is appended without encoding, so it is rendered as markup inside
                    // the body.
                    htmlBuilder.append("</div>\n" +
                            "").append(article?.newsText).append('\n').append("</body>\n" +
                            "</html>")

                    val args = Bundle()
                    // The whole page is passed as a string argument under "load_local_html".
                    args.putString("load_local_html", htmlBuilder.toString())
                    start(WebViewFragment.newInstance(args))

                    // 增加阅读次数并更新该item的阅读数量
                    presenter?.addArticleReadCount(article?.newsId)
                    // The request to the server goes out just before; raising the local count and
                    // redrawing the row shows the new count without reloading the list.
                    if (article != null) {
                        article.newsQuantity = article.newsQuantity + 1
                    }
                    wrapperAdapter?.notifyItemChanged(position)
                }
            })

        } else {
            wrapperAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * Returns an empty string for null, otherwise the HTML-escaped toString, e.g. a < b becomes a
     * &lt; b.
     */
    private fun htmlText(value: Any?): String {
        return if (value == null) "" else TextUtils.htmlEncode(value.toString())
    }
}
