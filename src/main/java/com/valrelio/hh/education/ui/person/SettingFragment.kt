/*
 * Shows the settings screen and handles its rows: password change, an about page in a web view,
 * cache clearing, an upgrade check and logout. When the enter animation ends, it fills in the
 * version label and sizes the cache on the io scheduler, then shows the total on the main thread.
 * Clearing the cache needs a confirming dialog first. It then walks the same files, deletes them,
 * sizes the cache again and clears Glide's memory cache. Both pipelines share the disposables
 * field, which is cleared when the view is destroyed, so pending results are dropped once the view
 * is gone.
 */
package com.valrelio.hh.education.ui.person

import android.os.Bundle
import android.text.format.Formatter
import android.view.View

import com.valrelio.hh.education.R
import com.valrelio.hh.education.base.RxBus
import com.valrelio.hh.education.ui.web.WebViewFragment
import com.bumptech.glide.Glide
import com.renvafen.fragmentation.BaseFragment
import com.renvafen.widget.MessageDialog
import com.tencent.bugly.beta.Beta

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.fragment_setting.*

import java.io.File

class SettingFragment : BaseFragment(), View.OnClickListener {

    // The cache count and clearing, disposed with the view.
    private val disposables = CompositeDisposable()

    override fun getLayoutId(): Int = R.layout.fragment_setting

    override fun initView(state: Bundle?) {
        setStatusBarColor(R.color.title_bar_color)
        // The title bar's left area pops this fragment off the stack.
        title_bar.setLeftLayoutClickListener { v -> pop() }
        ll_setting_security.setOnClickListener(this)
        ll_about_us.setOnClickListener(this)
        ll_clean_cache.setOnClickListener(this)
        ll_app_version.setOnClickListener(this)
        btn_logout.setOnClickListener(this)
    }

    /**
     * The version label and cache size are filled only after the enter transition finishes, so the
     * directory walk starts then and not in initView.
     */
    override fun onEnterAnimationEnd(savedInstanceState: Bundle?) {
        super.onEnterAnimationEnd(savedInstanceState)
        // A %1s width of one never pads a longer string, so the label is V followed directly by
        // the version.
        tv_app_version.setText(String.format("V%1s", "1.0.1"))
        loadCacheSize()
    }

    private fun loadCacheSize() {
        // This placeholder stays until the summed size arrives on the main thread.
        tv_cache_size.setText("计算中...")
        // 统计缓存目录及其一级子目录下所有文件的大小
        disposables.add(Observable.just<File>(File(context.cacheDir.path))
        .map(CacheDirLister())
        .flatMap(CacheDirFlattener())
        .flatMap(CacheFileExpander())
        .map(FileSizeMapper())
        .reduce(0L, SizeSummer())
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe { s: Long ->
            val cacheSizeText = Formatter.formatFileSize(context, s)
            // Example: a cache holding a 100-byte file and a subfolder with files of 200 and 300
            // bytes reduces to 600, which Formatter turns into a readable size string; the safe
            // call skips the update if the synthetic view lookup returns null.
            tv_cache_size?.text = cacheSizeText
        })
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ll_setting_security -> start(ChangePwdFragment())
            R.id.ll_about_us -> {
                val args = Bundle()
                args.putString("url", "http://www.school.example/explain.html?type=1")
                start(WebViewFragment.newInstance(args))
            }
            // Only the positive button starts the deletion, and the loading indicator it shows is
            // hidden only when the deletion completes.
            R.id.ll_clean_cache -> MessageDialog(context).builder()
                    .setTitle("提示").setMessage("是否确认清除缓存")
                    .setNegativeButton(getString(R.string.cancel), null)
                    .setPositiveButton(getString(R.string.confirm)) { view: View? ->
                        mActivity.showLoading()
                        // The files are deleted on the io scheduler; the rest follows on the main
                        // thread once they are gone.
                        disposables.add(Observable.just<File>(File(context.cacheDir.path))
                                .map(CacheDirLister())
                                .flatMap(CacheDirFlattener())
                                .flatMap(CacheFileExpander())
                                .doOnNext(CacheFileDeleter())
                                .ignoreElements()
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe {
                                    // Sizing the cache again after deletion refreshes the label to
                                    // what is left.
                                    loadCacheSize()
                                    // Glide requires clearMemory to run on the main thread, where
                                    // this completion runs.
                                    Glide.get(context).clearMemory()
                                    mActivity.hideLoading()
                                })
                    }.show()
            // Hands the upgrade check to the Bugly Beta module.
            R.id.ll_app_version -> Beta.checkUpgrade()
            // Logout also goes through a confirming dialog, whose positive button uses
            // LogoutClickListener.
            R.id.btn_logout -> MessageDialog(context).builder()
                    .setTitle("提示").setMessage("是否确认退出登录")
                    .setNegativeButton(getString(R.string.cancel), null)
                    .setPositiveButton(getString(R.string.confirm), LogoutClickListener())
            .show()
            else -> {
            }
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // Unlike dispose, clear leaves the composite usable, so a recreated view can add new work
        // to the same field.
        disposables.clear()
    }

    /**
     * Lists the direct children of the cache directory as the first step of both pipelines.
     */
    internal class CacheDirLister : Function<File, Array<File>> {
        override fun apply(file: File): Array<File> {
            return file.listFiles()
        }
    }

    /**
     * Turns the listed array into one emission per entry.
     */
    internal class CacheDirFlattener : Function<Array<File>, Observable<File>> {
        override fun apply(files: Array<File>): Observable<File> {
            return Observable.fromArray(*files)
        }
    }

    /**
     * Expands each entry by one level: a directory yields its direct children but not itself, and
     * a plain file passes through unchanged.
     */
    internal class CacheFileExpander : Function<File, Observable<File>> {
        override fun apply(file: File): Observable<File> {
            return if (file.isDirectory) {
                Observable.fromArray(*file.listFiles())
            } else Observable.just<File>(file)
        }
    }

    /**
     * Used with doOnNext in the clearing pipeline. The boolean from delete is ignored, so a file
     * that cannot be deleted does not stop the stream.
     */
    class CacheFileDeleter : Consumer<File> {
        override fun accept(file: File) {
            file.delete()
        }
    }

    /**
     * Maps each file to its length in bytes for summing.
     */
    internal class FileSizeMapper : Function<File, Long> {
        override fun apply(file: File): Long {
            return file.length()
        }
    }

    /**
     * Accumulator for reduce; with the seed 0L, an empty cache sums to zero.
     */
    internal class SizeSummer : BiFunction<Long, Long, Long> {
        override fun apply(a: Long, b: Long): Long {
            return a + b
        }
    }

    /**
     * Posts a plain string event on RxBus and holds no reference to the fragment, so the logout
     * work belongs to whatever subscribes to that event.
     */
    internal class LogoutClickListener : View.OnClickListener {

        override fun onClick(view: View) {
            RxBus.getInstance().post("user_logout")
        }
    }
}
