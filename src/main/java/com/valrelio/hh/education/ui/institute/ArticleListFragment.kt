/*
 * Shows a paged, pull-to-refresh list of articles for the institute id passed in the fragment
 * arguments. A refresh resets the page to 1 and asks the view model for it. loadNextPage asks for
 * the page saved from the last non-empty result. Both replies come back through the callback bound
 * in observeData, where loadingMore decides whether the shared articles list is appended to or
 * replaced. setupList builds the adapter chain on its first call and only notifies it afterwards.
 * Tapping an item opens the article as a generated HTML page and raises its read count in place.
 */
package com.valrelio.hh.education.ui.institute

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import com.valrelio.hh.education.R
import com.valrelio.hh.education.adapter.InstituteArticleAdapter
import com.valrelio.hh.education.base.BasePresenter
import com.valrelio.hh.education.base.Callback
import com.valrelio.hh.education.base.MVVMFragment
import com.valrelio.hh.education.model.ArticleListEntity
import com.valrelio.hh.education.model.MultiPageEntity
import com.valrelio.hh.education.ui.web.WebViewFragment
import com.valrelio.hh.education.widget.DividerItemDecoration
import com.renvafen.adapter.recyclerview.CommonAdapter
import com.renvafen.adapter.recyclerview.wrapper.EmptyWrapper
import com.renvafen.adapter.recyclerview.wrapper.LoadMoreWrapper
import com.renvafen.utils.Logger
import com.renvafen.utils.ToastUtils
import com.renvafen.pullrefresh.PullRefreshLayout
import com.renvafen.pullrefresh.listener.PullRefreshCallback
import com.renvafen.widget.AppTitleBar

class ArticleListFragment : MVVMFragment<InstituteViewModel>() {
    companion object Factory {
        /**
         * The bundle should hold an int under "institute_id", which initView reads; without that
         * key getInt yields 0.
         */
        fun newInstance(args: Bundle): ArticleListFragment {
            val fragment = ArticleListFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_article_list

    /**
     * Stays 0 until initView reads it from the arguments.
     */
    private var instituteId: Int = 0
    private var articleAdapter: InstituteArticleAdapter? = null
    private var loadMoreAdapter: LoadMoreWrapper? = null
    /**
     * Set by loadNextPage and cleared by onRefreshData, so the next reply knows whether to append
     * to or replace articles.
     */
    private var loadingMore: Boolean = false
    /**
     * This same instance is handed to the adapter on the first setupList call, so later clear and
     * addAll calls on it are what the notifications display.
     */
    private var articles = ArrayList<ArticleListEntity>()
    /**
     * Page to request next; it only advances when a non-empty result supplies loadMorePage.
     */
    private var page = 1

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onEnterAnimationEnd(savedInstanceState: Bundle?) {
        super.onEnterAnimationEnd(savedInstanceState)
        // Starts the first load once the enter animation ends, which runs onRefresh and so
        // onRefreshData.
        view!!.findViewById<PullRefreshLayout>(R.id.pr_layout).autoRefresh()
    }

    override fun initView(savedInstanceState: Bundle?) {
        setStatusBarColor(R.color.title_bar_color)

        view!!.findViewById<AppTitleBar>(R.id.title_bar).setLeftLayoutClickListener(View.OnClickListener { pop() })

        // arguments!! throws if the fragment was created without a bundle.
        instituteId = arguments!!.getInt("institute_id")

        view!!.findViewById<PullRefreshLayout>(R.id.pr_layout).setPullRefreshListener(object : PullRefreshCallback() {
            override fun onRefresh() {
                super.onRefresh()
                onRefreshData()
            }
        })

    }

    override fun createPresenter(): InstituteViewModel {
        return createInstitutePresenter()
    }

    override fun observeData() {
        super.observeData()

        // Cached results leave the refresh indicator running, so it stops only on a fresh result.
        // Example: a refresh that returns 10 items replaces the list and re-enables load-more. An
        // empty next-page reply marks no more data and leaves page unchanged.
        bindCallback(presenter?.articleListHolder, Callback<MultiPageEntity<ArticleListEntity>> { result ->
            if (!result.isCache) {
                view!!.findViewById<PullRefreshLayout>(R.id.pr_layout).finishRefresh()
            }

            val list = result.list
            if (list != null && !list.isEmpty()) {
                page = result.loadMorePage
                if (loadingMore) {
                    articles.addAll(list)
                } else {
                    articles.clear()
                    articles.addAll(list)
                    // A refresh brings back load-more even if an earlier page had reported no more
                    // data.
                    loadMoreAdapter?.setHasMoreData()
                }

                setupList(articles)
            } else {/*数据已经全部加载完毕*/
                if (loadingMore) {
                    loadMoreAdapter?.setNoMoreData()
                } else {
                    // An empty refresh clears old rows so the empty layout can show.
                    articles.clear()
                    setupList(articles)
                }
            }
        })

        // On an error message, the refresh stops, load-more is marked failed and the text is
        // toasted, whichever request failed.
        bindCallback(presenter?.stringData, Callback<String> { result ->
            view!!.findViewById<PullRefreshLayout>(R.id.pr_layout).finishRefresh()
            loadMoreAdapter?.setLoadMoreFailed()
            ToastUtils.show(context, result)
        })


    }


    /**
     * The data argument is used only on the first call; later calls just notify the outer wrapper,
     * so callers must keep passing the same articles list.
     */
    private fun setupList(data: ArrayList<ArticleListEntity>) {
        if (articleAdapter == null) {
            articleAdapter = InstituteArticleAdapter(context, data, R.layout.recycler_item_article_news)
            setLinearLayoutManager(view!!.findViewById(R.id.rv_article_list), RecyclerView.VERTICAL)
            view!!.findViewById<RecyclerView>(R.id.rv_article_list).addItemDecoration(DividerItemDecoration(mActivity, 0, 1, mActivity.resources.getColor(R.color.line_color)))
            val emptyAdapter = object : EmptyWrapper(context, articleAdapter) {
                // Replaces the title in the empty layout with this screen's own text.
                override fun onBindEmptyView(emptyView: View) {
                    super.onBindEmptyView(emptyView)
                    val tvEmptyTitle = emptyView.findViewById<TextView>(R.id.tv_empty_title)
                    tvEmptyTitle.text = "暂无资讯"
                }
            }
            emptyAdapter.setEmptyView(R.layout.view_loading_data_empty)
            // The load-more wrapper sits outermost and is what the RecyclerView gets, so
            // notifications go through it.
            loadMoreAdapter = createLoadMoreWrapper(emptyAdapter,
                    view!!.findViewById(R.id.rv_article_list))
            view!!.findViewById<RecyclerView>(R.id.rv_article_list).setAdapter(loadMoreAdapter)

            if (articleAdapter != null) {
                // Opens the article as a local HTML page and counts the read
                articleAdapter!!.setOnItemClickListener(CommonAdapter.OnItemClickListener { view, i ->
                    val article = if (articleAdapter != null) articleAdapter!!.getItem(i) else null

                    // Title, agency name and time go through htmlText and are escaped, while
                    // newsText is appended as raw markup for the body.
                    val htmlBuilder = StringBuilder()
                            .append("<!DOCTYPE html>\n")
                            .append("<html>\n")
                            .append("<head>\n")
                            .append("<meta charset=\"utf-8\">\n")
                            .append("<title>内容详情</title>\n")
                            .append("<meta name=\"viewport\" content=\"width=device-width, user-scalable=no, initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0\">\n")
                            .append("<style type=\"text/css\">\n")
                            .append(".box p {\n" + "font-size: 13px;\n" + "color: #7D7D7D;\n" + "}\n")
                            .append("</style>\n")
                            .append("</head>\n")
                            .append("<body>\n")
                            .append("<div class=\"box\">\n")
                            .append("<h3>").append(htmlText(if (article != null) article.newsTitle else null)).append("</h3>\n")
                            .append("<p><spen>").append(htmlText(if (article != null) article.agencyName else null)).append("</spen>&nbsp;&nbsp;&nbsp;&nbsp;<spen>").append(htmlText(if (article != null) article.createTime else null)).append("</spen></p>\n")
                            .append("</div>\n")
                            .append("")
                            .append(if (article != null) article.newsText else null)
                            .append('\n')
                            .append("</body>\n")
                            .append("</html>")
                    val bundle = Bundle()
                    // WebViewFragment reads the page from this key.
                    bundle.putString("load_local_html", htmlBuilder.toString())
                    start(WebViewFragment.newInstance(bundle))

                    // Sends the read to the view model, then bumps the count locally and redraws
                    // row i so the new count shows without a reload.
                    presenter?.addArticleReadCount(if (article != null) article.newsId else null)
                    if (article != null) {
                        article.newsQuantity = article.newsQuantity + 1
                    }
                    if (loadMoreAdapter != null) {
                        loadMoreAdapter!!.notifyItemChanged(i)
                    }
                })
            }
        } else {
            if (loadMoreAdapter != null) {
                loadMoreAdapter!!.notifyDataSetChanged()
            }
        }
    }

    private fun onRefreshData() {

        // Cleared before the request so the reply replaces the list instead of appending.
        loadingMore = false
        page = 1

        if (presenter != null) {
            presenter!!.loadArticleList(instituteId, page)
        }
    }

    override fun loadNextPage() {
        super.loadNextPage()
        // The page is not advanced here; it already holds loadMorePage from the last non-empty
        // reply.
        loadingMore = true

        Logger.d("正在加载第: " + page + "页数据.........")

        if (presenter != null) {
            presenter!!.loadArticleList(instituteId, page)
        }
    }

    protected fun createInstitutePresenter(): InstituteViewModel {
        return InstituteViewModel(context)
    }

    /**
     * Turns null into an empty string and escapes anything else, so "a<b" becomes "a&lt;b".
     */
    private fun htmlText(value: Any?): String? {
        return if (value == null) "" else TextUtils.htmlEncode(value.toString())
    }
}
