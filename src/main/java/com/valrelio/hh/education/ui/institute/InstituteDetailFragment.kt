/*
 * Shows one institute in a single RecyclerView: a header holding its details, a course preview and
 * a follow button, followed by its article list, joined through a HeaderWrapper. The adapter is
 * built before the three loads start in onEnterAnimationEnd, because the detail and course
 * callbacks reach the screen only through articleAdapter and do nothing while it is null. Header
 * actions open course, course-list or article-list fragments with the institute id, or toggle
 * following behind a loading dialog that the follow or error callback hides. Tapping an article
 * opens it as generated HTML in WebViewFragment and raises its read count locally.
 */
package com.valrelio.hh.education.ui.institute

import android.os.Bundle
import android.view.View
import com.valrelio.hh.education.R
import com.valrelio.hh.education.adapter.InstituteDetailHeader
import com.valrelio.hh.education.base.Callback
import com.valrelio.hh.education.base.MVVMFragment
import com.valrelio.hh.education.model.ArticleListEntity
import com.valrelio.hh.education.model.CourseListEntity
import com.valrelio.hh.education.model.InstituteDetailEntity
import com.valrelio.hh.education.model.MultiPageEntity
import com.valrelio.hh.education.ui.web.WebViewFragment
import com.valrelio.hh.education.widget.DividerItemDecoration
import com.renvafen.adapter.recyclerview.CommonAdapter
import com.renvafen.utils.UIUtils
import com.renvafen.adapter.recyclerview.wrapper.HeaderWrapper
import com.renvafen.utils.ToastUtils
import kotlinx.android.synthetic.main.fragment_institute_detail.*

class InstituteDetailFragment : MVVMFragment<InstituteViewModel>() {

    // Read from the "institute_id" argument in initView, where getInt gives 0 if the key is
    // missing.
    private var instituteId = 0
    // Receives the header view, institute detail and courses through its bind methods, and raises
    // header clicks through InstituteListener.
    private var articleAdapter: InstituteDetailHeader? = null
    // Puts the header at position 0, so wrapper positions run one ahead of article indexes.
    private var headerAdapter: HeaderWrapper? = null
    private val articleList = ArrayList<ArticleListEntity>()

    companion object {
        fun newInstance(args: Bundle): InstituteDetailFragment {
            val fragment = InstituteDetailFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_institute_detail

    override fun createPresenter(): InstituteViewModel = InstituteViewModel(context)

    override fun onEnterAnimationEnd(savedInstanceState: Bundle?) {
        super.onEnterAnimationEnd(savedInstanceState)
        bindArticles(articleList)
        presenter?.loadInstituteDetail(instituteId)
        presenter?.loadInstituteCourses(instituteId, 1, 2, 1)
        presenter?.loadArticleList(instituteId, 1)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun initView(state: Bundle?) {
        setStatusBarColor(R.color.title_bar_color)
        title_bar.setLeftLayoutClickListener {
            pop()
        }

        instituteId = arguments.getInt("institute_id")
    }

    override fun observeData() {
        super.observeData()
        bindCallback(presenter?.instituteDetailHolder, Callback<InstituteDetailEntity> {
            articleAdapter?.bindInstitute(it)
        })

        bindCallback(presenter?.instituteFollowHolder, Callback<Boolean> { isFollow ->
            mActivity.hideLoading()
            articleAdapter?.setFollowed(isFollow)
            ToastUtils.show(context, if (isFollow) "关注成功" else "已取消关注")
        })

        bindCallback(presenter?.courseListHolder, Callback<MultiPageEntity<CourseListEntity>> {
            articleAdapter?.bindCourses(it)
        })

        // Each response replaces the whole list, and a null or empty list leaves it empty. Because
        // the adapter already exists by then, bindArticles only notifies the wrapper.
        bindCallback(presenter?.articleListHolder, Callback<MultiPageEntity<ArticleListEntity>> {
            articleList.clear()
            it.list?.let {
                if (it.isNotEmpty()) {
                    articleList.addAll(it)
                }
            }
            bindArticles(articleList)
        })

        bindCallback(presenter?.stringData, Callback<String> {
            mActivity.hideLoading()
            ToastUtils.show(context, it)
        })
    }

    private fun bindArticles(articleList: ArrayList<ArticleListEntity>) {
        if (articleAdapter == null) {
            articleAdapter = InstituteDetailHeader(context, articleList, R.layout.recycler_item_article_news)
            setLinearLayoutManager(rv_article_list, 1)
            rv_article_list
                    .addItemDecoration(DividerItemDecoration(mActivity, 0, 1, mActivity.resources.getColor(R.color.line_color)))

            headerAdapter = HeaderWrapper(context, articleAdapter)
            val header = UIUtils.inflate(context, R.layout.header_institute_detail)
            articleAdapter?.bindHeader(header)
            headerAdapter?.addHeaderView(header)
            rv_article_list.adapter = headerAdapter

            articleAdapter?.setOnItemClickListener(object : CommonAdapter.OnItemClickListener {
                override fun onItemClick(view: View, position: Int) {
                    // The header view takes the first position, so article items are shifted by one
                    val article = articleAdapter?.getItem(position - 1)
                    // The page shows the title, agency name and creation time in a styled box
                    // above the article body, which is inserted as raw HTML. It is handed over as
                    // a string under "load_local_html" rather than as a URL.
                    val html = ("<!DOCTYPE html>\n" +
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
                            "<div class=\"box\">\n" +
                            "<h3>" + article?.newsTitle + "</h3>\n" +
                            "<p><spen>" + article?.agencyName + "</spen>&nbsp;&nbsp;&nbsp;&nbsp;<spen>" + article?.createTime + "</spen></p>\n" +
                            "</div>\n" +
                            "" + article?.newsText + "\n" +
                            "</body>\n" +
                            "</html>")

                    val bundle = Bundle()
                    bundle.putString("load_local_html", html)
                    start(WebViewFragment.newInstance(bundle))

                    // The read is reported through the view model and also counted locally, so the
                    // row shows the new value without a reload. notifyItemChanged takes the
                    // unadjusted position because it targets the wrapper, where the header still
                    // holds index 0.
                    presenter?.addArticleReadCount(article?.newsId)
                    if (article != null) {
                        article.newsQuantity++
                    }
                    headerAdapter?.notifyItemChanged(position)
                }
            })

            articleAdapter?.setListener(object : InstituteDetailHeader.InstituteListener {
                override fun onCourseMoreClick() {
                    val bundle = Bundle()
                    bundle.putInt("institute_id", instituteId)
                    start(CourseMoreFragment.newInstance(bundle))
                }

                override fun onCourseClick(entity: CourseListEntity?) {
                    val bundle = Bundle()
                    // A null entity sends course_id 0.
                    bundle.putInt("course_id", entity?.subjectId ?: 0)
                    start(CourseDetailFragment.newInstance(bundle))
                }

                override fun onFollowClick(followed: Boolean) {
                    mActivity.showLoading()
                    // followed is passed to the view model unchanged, and the Boolean returned
                    // through the follow callback then sets the header state and chooses the toast
                    // text.
                    presenter?.toggleInstituteFollow(instituteId, followed)
                }

                override fun onArticleMoreClick() {
                    val bundle = Bundle()
                    bundle.putInt("institute_id", instituteId)
                    start(ArticleListFragment.newInstance(bundle))
                }
            })
        } else {
            // Later calls only notify the wrapper, since the adapter was given this same
            // articleList instance when it was created.
            headerAdapter?.notifyDataSetChanged()
        }
    }
}
