/*
 * Hosts a WebView inside a fragment, with a title bar whose left button walks back through page
 * history before closing, a progress bar driven by load progress, and page file uploads answered
 * from camera, gallery or a system content picker. initView builds and attaches the WebView and
 * wires the title bar, but the clients and settings are installed only later, in
 * onEnterAnimationEnd. When a page asks for a file, FileChooserChromeClient stores the page's
 * callback in a field and starts a picker. onActivityResult later answers that callback by request
 * code and clears the field. Visibility changes pause and resume the WebView and its timers.
 */
package com.valrelio.hh.education.ui.web

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.RelativeLayout
import com.valrelio.hh.education.R
import com.hjq.permissions.OnPermission
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.renvafen.utils.Logger
import com.renvafen.fragmentation.BaseFragment
import com.renvafen.widget.ActionSheet
import com.renvafen.widget.MessageDialog
import java.io.File

@SuppressLint("SetJavaScriptEnabled,JavascriptInterface,AddJavascriptInterface")
open class WebFragment : BaseFragment() {

    /**
     * Read from the fragment arguments in initView. A non-null title takes precedence over the
     * page's own title in onReceivedTitle.
     */
    var url: String? = null
    var title: String? = null


    /**
     * Created in initWebView; mContent reads and writes this same field.
     */
    private var webView: WebView? = null

    /**
     * Two upload paths with different callback shapes. filePathCallback (an array of Uris) comes
     * from onShowFileChooser, and fileCallback (a single Uri) comes from the openFileChooser
     * overloads. Each one is answered once in onActivityResult, on cancel or on a denied
     * permission, then set to null.
     */
    private var chromeClient: FileChooserChromeClient? = null
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    private var fileCallback: ValueCallback<Uri>? = null


    companion object {
        /**
         * Used by openImageChooser and matched in onActivityResult. It must differ from 2 and 3,
         * which that method treats as camera and gallery results.
         */
        const val FILE_CHOOSER_REQUEST_CODE = 5
        /**
         * Argument keys read into url and title in initView.
         */
        const val EXTRA_URL = "url"

        const val EXTRA_TITLE = "title"


    }

    private fun initWebView() {
        // Built in code rather than inflated, and inserted at index 0 of rl_web_view so it is
        // drawn beneath any other children that container already holds.
        webView = WebView(context)
        val layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        )
        webView?.layoutParams = layoutParams
        requireView().findViewById<RelativeLayout>(R.id.rl_web_view).addView(webView, 0)
    }

    /**
     * 打开相册选择图片
     */
    private fun openImageChooser(uploadMsg: ValueCallback<Uri>?) {
        // Kept until onActivityResult sees FILE_CHOOSER_REQUEST_CODE.
        this.fileCallback = uploadMsg
        // ACTION_GET_CONTENT with CATEGORY_OPENABLE asks only for content that can be opened as a
        // stream, here limited to images. The pick comes back as a single Uri in data.data.
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "image/*"//选择图片
        startActivityForResult(Intent.createChooser(intent, "文件选择"), FILE_CHOOSER_REQUEST_CODE)
    }

    private fun initTitleBar() {
        requireView().findViewById<com.renvafen.widget.AppTitleBar>(R.id.title_bar)
            .setLeftLayoutClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Steps back through page history while there is any, and leaves the fragment
                    // through pop only once the WebView has nothing to go back to.
                    if (null != mContent && mContent!!.canGoBack()) {
                        mContent?.goBack()
                    } else {
                        pop()
                    }

                }

            })
        // The left title text, which onPageFinished sets to 关闭 once history exists, closes the
        // fragment at once and skips the history.
        requireView().findViewById<com.renvafen.widget.AppTitleBar>(R.id.title_bar)
            .setLeftTitleClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    pop()
                }

            })
    }

    /**
     * The page's callback is stored before the sheet opens. Every way out of the sheet must answer
     * it, either through onActivityResult or through answerNothingChosen.
     */
    private fun showImageSourceDialog(filePathCallback: ValueCallback<Array<Uri>>?) {
        this.filePathCallback = filePathCallback
        val actionSheet = ActionSheet(context)
        // Neither back nor an outside touch can dismiss the sheet, so its cancel button is the
        // only way out without choosing, and that path answers the callback with an empty array.
        actionSheet.builder()
            .addSheetItem("拍照", "#3994f1", CameraOptionListener(this))
            .addSheetItem("从相册选择", "#414141", AlbumOptionListener(this))
            .setCancelListener(object : ActionSheet.ActionSheetCancelListener {
                override fun onCancel() {
                    answerNothingChosen()
                }
            })
            .setCancelable(false)
            .setCanceledOnTouchOutside(false)
            .show()
    }

    /**
     * Answers the pending callback with an empty array, so the page sees "nothing chosen" and the
     * WebView can open a chooser again.
     */
    private fun answerNothingChosen() {
        filePathCallback?.onReceiveValue(arrayOf())
        filePathCallback = null
    }

    /** 拍照 */
    private class CameraOptionListener(private val fragment: WebFragment) :
        ActionSheet.ActionSheetItemListener {
        override fun onClick(position: Int) {
            // Camera permission is requested on tap, and startCamera runs only when it is granted.
            // On denial, the pending callback is released first and a dialog then offers the
            // system permission settings.
            XXPermissions.with(fragment.mActivity)
                .permission(Permission.CAMERA)
                .request(object : OnPermission {
                    override fun hasPermission(granted: List<String?>, all: Boolean) {
                        fragment.startCamera()
                    }

                    override fun noPermission(denied: List<String?>, never: Boolean) {
                        fragment.answerNothingChosen()
                        MessageDialog(fragment.context)
                            .builder()
                            .setTitle("温馨提示")
                            .setMessage("此功能需要访问您的相机，请准允我们使用此项权限。可在-设置-应用-" + fragment.getString(
                                R.string.app_name
                            ) + "-权限进行开启!")
                            .setNegativeButton(fragment.getString(R.string.cancel), null)
                            .setPositiveButton("带我去设置", object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    // Opening settings does not retry the upload, because the
                                    // callback has already been answered, so the page must ask
                                    // again.
                                    XXPermissions.gotoPermissionSettings(fragment.context)
                                }
                            })
                            .show()
                    }
                })
        }
    }


    /** 从相册选 */
    private class AlbumOptionListener(private val fragment: WebFragment) :
        ActionSheet.ActionSheetItemListener {
        override fun onClick(position: Int) {
            // Same flow as CameraOptionListener, but it requests the storage permission group and
            // calls startAlbum(1, true) on success.
            XXPermissions.with(fragment.mActivity)
                .permission(Permission.Group.STORAGE)
                .request(object : OnPermission {
                    override fun hasPermission(granted: List<String?>, all: Boolean) {
                        fragment.startAlbum(1, true)
                    }

                    override fun noPermission(denied: List<String?>, never: Boolean) {
                        fragment.answerNothingChosen()
                        MessageDialog(fragment.context)
                            .builder()
                            .setTitle("温馨提示")
                            .setMessage("此功能需要访问您的图片文件，请准允我们使用此项权限。可在-设置-应用-" + fragment.getString(
                                R.string.app_name
                            ) + "-权限进行开启!")
                            .setNegativeButton(fragment.getString(R.string.cancel), null)
                            .setPositiveButton("带我去设置", object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    XXPermissions.gotoPermissionSettings(fragment.context)
                                }
                            })
                            .show()
                    }
                })
        }
    }


    private fun initChromeClient() {
        chromeClient = object : FileChooserChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                // At 100 the bar hides. Any lower value reshows a hidden bar and sets its
                // progress, so a navigation that starts after a finished one brings the bar back.
                if (newProgress == 100) {
                    requireView().findViewById<ProgressBar>(R.id.pb_web).visibility = View.GONE
                } else {
                    if (View.GONE == requireView().findViewById<ProgressBar>(R.id.pb_web).visibility) {
                        requireView().findViewById<ProgressBar>(R.id.pb_web).visibility =
                            View.VISIBLE
                    }
                    requireView().findViewById<ProgressBar>(R.id.pb_web).progress = newProgress
                }
                super.onProgressChanged(view, newProgress)
            }

            override fun onReceivedTitle(view: WebView, urlTitle: String) {
                super.onReceivedTitle(view, urlTitle)
                Logger.d("网页标题>>>$urlTitle")
                // A title passed in the arguments always wins. The page's own title shows only
                // when none was passed.
                requireView().findViewById<com.renvafen.widget.AppTitleBar>(R.id.title_bar)
                    .setTitle(this@WebFragment.title ?: urlTitle)
            }
        }


    }


    private fun configWebSettings() { //defaultWebSetting
        val webSettings = webView?.settings
        // Images load automatically only from KitKat (API 19) up; below that this is false.
        webSettings?.loadsImagesAutomatically = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
        webSettings?.javaScriptEnabled = true
        webSettings?.domStorageEnabled = true
        // 8 * 1024 * 1024 bytes = 8 MiB cap for the application cache, which is kept under the
        // activity's cache directory.
        webSettings?.setAppCacheMaxSize(8 * 1024 * 1024)
        val appCachePath = mActivity.cacheDir.absolutePath
        webSettings?.setAppCachePath(appCachePath)
        webSettings?.allowFileAccess = true
        webSettings?.setAppCacheEnabled(true)
    }

    private inner class PageWebViewClient : WebViewClient() {
        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            Logger.d("网页链接>>>$url")
            // After each load, the left title reads 关闭 only while there is history to go back
            // through. This matches the back button, which pops only when there is none.
            if (null != this@WebFragment.mContent && this@WebFragment.mContent!!.canGoBack()) {
                requireView().findViewById<com.renvafen.widget.AppTitleBar>(R.id.title_bar)
                    .setLeftTitle("关闭")
            } else {
                requireView().findViewById<com.renvafen.widget.AppTitleBar>(R.id.title_bar)
                    .setLeftTitle("")
            }


        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            super.onPageStarted(view, url, favicon)
            Logger.d("url>>>>" + url)
        }

        override fun shouldOverrideUrlLoading(webView: WebView?, url: String): Boolean {
            return if (url.startsWith("http:") || url.startsWith("https:")) {
                webView?.loadUrl(url)
                true
            } else if (url.contains("alipays://")) {
                try {
                    val uri = Uri.parse(url)
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                true
            } else {
                super.shouldOverrideUrlLoading(webView, url)
            }
        }
    }

    open inner class FileChooserChromeClient : WebChromeClient() {


        /**
         * 自定义选择器  拍照  相册
         */
        override fun onShowFileChooser(
            webView: WebView,
            filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: FileChooserParams
        ): Boolean {
            // Returning true tells the WebView this app owns the callback, which must later get
            // one value from the sheet and onActivityResult flows. The accept types in
            // fileChooserParams are not consulted; the sheet always offers camera or gallery.
            showImageSourceDialog(filePathCallback)
            return true
        }

        /**
         * All three openFileChooser forms ignore acceptType and capture, and route to the
         * single-Uri image picker.
         */
        fun openFileChooser(uploadMsg: ValueCallback<Uri>) {
            openImageChooser(uploadMsg)
        }

        fun openFileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String) {
            openImageChooser(uploadMsg)
        }

        override fun openFileChooser(
            uploadMsg: ValueCallback<Uri>,
            acceptType: String,
            capture: String
        ) {
            openImageChooser(uploadMsg)
        }
    }


    /**
     * Public alias for the webView field, which subclasses use to load pages. Assigning it
     * replaces the instance that this fragment pauses, resumes and destroys.
     */
    var mContent: WebView?
        get() = webView
        set(value) {
            webView = value
        }

    /**
     * 拍照、相册选、文件选择 回调
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Answers with the file at cameraFile when it exists, otherwise with an empty array.
            // resultCode is not read here, so the file's existence alone decides.
            2 -> { //拍照
                Logger.d("拍一张...............")
                if (null !== filePathCallback) {
                    val file: File? = cameraFile
                    if (null !== file && file.exists()) {
                        filePathCallback?.onReceiveValue(arrayOf(Uri.fromFile(file)))
                    } else {
                        filePathCallback?.onReceiveValue(arrayOf())
                    }
                    filePathCallback = null
                }
            }
            3 -> { //相册选
                Logger.d("从相册选...............")
                if (null !== filePathCallback) {
                    if (null != data) {
                        var path: String? = null
                        // Walks the select_result list and keeps only the last path, so with
                        // several picks only one Uri reaches the page. An empty list leaves path
                        // null, and the page gets an empty array.
                        for (imagePath in data.getStringArrayListExtra("select_result")!!) {
                            path = imagePath
                            Logger.d("选择的图片路径>>>$path")
                        }
                        if (null != path) {
                            val file = File(path)
                            if (filePathCallback != null) {
                                filePathCallback?.onReceiveValue(arrayOf(Uri.fromFile(file)))
                            }
                        } else {
                            if (null != filePathCallback) {
                                filePathCallback?.onReceiveValue(arrayOf())
                            }
                        }
                    } else {
                        if (null != filePathCallback) {
                            filePathCallback?.onReceiveValue(arrayOf())
                        }
                    }
                    filePathCallback = null
                }
            }
            FILE_CHOOSER_REQUEST_CODE -> { //文件选择
                if (null != fileCallback) {
                    // A missing intent or a non-OK result yields null, which the page receives as
                    // a cancelled pick.
                    var result: Uri? =
                        if (null == data || resultCode != Activity.RESULT_OK) null else data.data
                    if (null != fileCallback) {
                        fileCallback?.onReceiveValue(result)
                    }
                    fileCallback = null
                }
            }
            else -> {
            }
        }
    }

    /**
     * 处理返回键
     */
    override fun onBackPressedSupport(): Boolean {
        // Consumes the back key only while there is history to go back to. Returning false lets
        // the default back handling run.
        return if (null != webView && mContent?.canGoBack() == true) {
            mContent?.goBack()
            true
        } else {
            false
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        if (null != webView) {
            webView?.destroy()
        }
        requireView().findViewById<RelativeLayout>(R.id.rl_web_view).removeAllViews()
    }

    /**
     * The clients and settings exist only from here on. A load issued before this point would run
     * without the link routing, the progress bar and the title updates.
     */
    override fun onEnterAnimationEnd(savedInstanceState: Bundle?) {
        super.onEnterAnimationEnd(savedInstanceState)
        initChromeClient()
        webView?.webChromeClient = chromeClient
        configWebSettings()
        webView?.webViewClient = PageWebViewClient()
    }

    override fun onSupportInvisible() {
        super.onSupportInvisible()
        // pauseTimers stops JavaScript timers for every WebView in the process, not just this one.
        // resumeTimers in onSupportVisible restores them.
        if (null != webView) {
            webView?.onPause()
        }
        if (null != webView) {
            webView?.pauseTimers()
        }
    }

    override fun onSupportVisible() {
        super.onSupportVisible()
        if (null != webView) {
            webView?.onResume()
        }
        if (null != webView) {
            webView?.resumeTimers()
        }
    }

    override fun initView(savedInstanceState: Bundle?) {
        setStatusBarColor(R.color.title_bar_color)
        // arguments must be set, as newInstance does, or the !! throws. url and title may be
        // absent, in which case they stay null.
        url = arguments!!.getString(EXTRA_URL)
        title = arguments!!.getString(EXTRA_TITLE)
        initWebView()
        initTitleBar()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_base_web
    }


}
