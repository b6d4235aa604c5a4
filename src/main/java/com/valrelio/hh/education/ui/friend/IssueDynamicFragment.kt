/*
 * Lets the user write a text post, attach up to nine square-cropped photos, pick a category and a
 * visibility, and publish it through FriendViewModel. A photo passes through three steps: the
 * camera or album sets imagePath, cropImage sends that file to the crop screen, and
 * handleCropResult uploads the cropped file. The getImageUrl observer then adds the returned URL
 * to uploadedImages and the local path to localPaths. The adapter is built over both lists, so it
 * sees every change once notified. Each showCountedLoading call is paired with exactly one
 * hideCountedLoading call in an observer.
 */
package com.valrelio.hh.education.ui.friend

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import com.valrelio.hh.education.R
import com.valrelio.hh.education.adapter.UploadPhotoAdapter
import com.valrelio.hh.education.base.Callback
import com.valrelio.hh.education.base.MVVMFragment
import com.valrelio.hh.education.model.AllowViewEntity
import com.valrelio.hh.education.model.IssueClassifyEntity
import com.valrelio.hh.education.ui.CropAvatarActivity
import com.valrelio.hh.education.widget.ActionSuccessDialog
import com.valrelio.hh.education.widget.UploadPhotoDialog
import com.hjq.permissions.OnPermission
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.kevin.crop.UCrop
import com.renvafen.utils.Logger
import com.renvafen.utils.ToastUtils
import com.renvafen.fragmentation.anim.DefaultVerticalAnimator
import com.renvafen.fragmentation.anim.FragmentAnimator
import com.renvafen.widget.AppTitleBar
import com.renvafen.widget.MessageDialog
import java.io.File
import java.util.UUID

/**
 * 发布动态
 */
class IssueDynamicFragment : MVVMFragment<FriendViewModel>(), View.OnClickListener {
    /**
     * Created in onEnterAnimationEnd, so it stays null before that and the observers' safe calls
     * skip it.
     */
    private var photoAdapter: UploadPhotoAdapter? = null
    /**
     * Shared by the whole photo pipeline: it holds the chosen source path, then the cropped file
     * path, which the upload observer reads as the local thumbnail.
     */
    private var imagePath: String? = null
    private var issueClassify: IssueClassifyEntity? = null
    private var allowView: AllowViewEntity? = null
    /**
     * Sent as-is to publishDynamic; it stays 0 until AllowViewFragment returns a "view_type".
     */
    private var viewType: Int = 0
    /**
     * Maps a view id to its view, filled lazily by findCachedViewById and emptied in
     * onDestroyView.
     */
    private var viewCache: HashMap<Int, View?>? = null
    /**
     * Ends with the "add_photo" marker, and new paths go in at index 0, so the marker stays last
     * while the lists remain index-aligned with uploadedImages.
     */
    private val localPaths = ArrayList<String>()
    /**
     * Holds server URLs, newest first; its size is the count checked against the nine-photo limit.
     */
    private val uploadedImages = ArrayList<String>()
    /**
     * Sent as-is to publishDynamic; it stays 1 until IssueClassifyFragment returns an
     * "issue_classify" value.
     */
    private var issueType: Int = 1

    override fun getLayoutId(): Int = R.layout.fragment_issue_dynamic

    override fun createPresenter(): FriendViewModel = createIssuePresenter()
    /**
     * Requests and result observers call FriendViewModel methods on the presenter, so an
     * override must keep returning that type.
     */
    protected open fun createIssuePresenter(): FriendViewModel = FriendViewModel(context)

    /**
     * Title-bar and row listeners are wired here, while the adapter and photo grid wait for the
     * enter animation to end.
     */
    override fun initView(savedInstanceState: Bundle?) {
        setStatusBarColor(R.color.title_bar_color)
        (findCachedViewById(R.id.title_bar) as AppTitleBar).setLeftLayoutClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                pop()
            }

        })
        (findCachedViewById(R.id.title_bar) as AppTitleBar).setRightTitleClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                // Only the text is required; a post with no photos sends an empty image string.
                val issueContent = findCachedViewById(R.id.et_issue_content) as EditText
                val content = issueContent.text.toString().trim()
                if (content.isEmpty()) {
                    ToastUtils.show(context, "请输入发布内容")
                } else {
                    // Balanced by hideCountedLoading() in the objectData or stringData observer,
                    // whichever result arrives.
                    mActivity.showCountedLoading()
                    // Joins the URLs with commas and no trailing comma, e.g. ["u1","u2"] gives
                    // "u1,u2".
                    val builder = StringBuilder()
                    uploadedImages.forEach { url ->
                        if (builder.toString().isEmpty()) {
                            builder.append(url)
                        } else {
                            builder.append(",").append(url)
                        }
                    }

                    presenter?.publishDynamic(
                        content,
                        builder.toString(),
                        viewType,
                        issueType
                    )
                }
            }

        })
        (findCachedViewById(R.id.fl_issue_classify) as FrameLayout).setOnClickListener(this)
        (findCachedViewById(R.id.fl_allow_view) as FrameLayout).setOnClickListener(this)
    }

    override fun onEnterAnimationEnd(savedInstanceState: Bundle?) {
        super.onEnterAnimationEnd(savedInstanceState)
        // Adds the marker before building the adapter; new photos are inserted in front of it.
        localPaths.add("add_photo")
        photoAdapter = UploadPhotoAdapter(
            context, localPaths,
            uploadedImages,
            R.layout.recycler_item_upload_photo
        )
        val gridLayoutManager = GridLayoutManager(context, 3)
        (findCachedViewById(R.id.rv_select_photo) as RecyclerView).layoutManager = gridLayoutManager
        (findCachedViewById(R.id.rv_select_photo) as RecyclerView).adapter = photoAdapter
        photoAdapter?.setPhotoListener(object : UploadPhotoAdapter.OnAddPhotoListener {
            override fun onAddPhotoClick() {
                // The limit counts uploaded photos only, so a photo still being cropped or
                // uploaded does not count.
                if (uploadedImages.size == 9) {
                    ToastUtils.show(context, "图片数量已达限制")
                    return
                }
                showImageSourceDialog()
            }
        })

        (findCachedViewById(R.id.tv_issue_classify) as TextView).text = "生活点滴"
        (findCachedViewById(R.id.tv_allow_view) as TextView).text = "全部可见"
    }

    override fun observeData() {
        super.observeData()
        // Each uploadImage call made after showCountedLoading() is balanced by the
        // hideCountedLoading() here when the uploaded URL arrives.
        bindCallback(presenter?.getImageUrl(), Callback<String> { t ->
            localPaths.add(0, imagePath ?: "")
            uploadedImages.add(0, t)
            mActivity.hideCountedLoading()
            photoAdapter?.notifyDataSetChanged()
        })

        // A successful publish closes the loading indicator, shows a dialog that cannot be
        // cancelled, and leaves this screen.
        bindCallback(presenter?.objectData, Callback<Any> { _ ->
            mActivity.hideCountedLoading()
            ActionSuccessDialog(context)
                .build()
                .setTitleText("发布成功")
                .setCancelable(false)
                .show()
            pop()
        })

        // Shows any string the presenter posts here and ends the loading started by the publish.
        bindCallback(presenter?.stringData, Callback<String> {
            mActivity.hideCountedLoading()
            ToastUtils.show(context, it)
        })
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.fl_issue_classify -> {
                val bundle = Bundle()
                // Passes the current choice, which may be null, so the picker can mark it.
                bundle.putParcelable("select_classify", issueClassify)
                // Request code 1 comes back through onFragmentResult, not onActivityResult.
                startForResult(IssueClassifyFragment.newInstance(bundle), 1)
            }

            R.id.fl_allow_view -> {
                val bundle = Bundle()
                bundle.putParcelable("select_view", allowView)
                // Request code 2 is also used for the camera, but the two results come through
                // different callbacks (onFragmentResult and onActivityResult), so they do not
                // collide.
                startForResult(AllowViewFragment.newInstance(bundle), 2)
            }
        }
    }

    override fun onCreateFragmentAnimator(): FragmentAnimator = DefaultVerticalAnimator()

    override fun onDestroyView() {
        super.onDestroyView()
        // Cached views belong to the destroyed hierarchy, so they are dropped to avoid being
        // reused after the view is recreated.
        clearFindViewByIdCache()
    }

    /**
     * Returns null before the view exists or after it is gone. A null lookup is stored as null and
     * looked up again on the next call.
     */
    fun findCachedViewById(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![id]
        if (view == null) {
            val root = getView() ?: return null
            view = root.findViewById(id)
            viewCache!![id] = view
        }
        return view
    }

    fun clearFindViewByIdCache() {
        viewCache?.clear()
    }

    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)
        when (requestCode) {
            1 -> {
                // With no data, the previous choice and label stay as they are.
                data?.let {
                    val ic = data.getParcelable<IssueClassifyEntity?>("select_classify")
                    // getInt gives 0 when the key is absent, so a result without it sets issueType
                    // to 0.
                    val type = data.getInt("issue_classify")
                    (findCachedViewById(R.id.tv_issue_classify) as TextView).text = ic?.title
                    issueClassify = ic
                    issueType = type
                }
            }
            2 -> {
                data?.let {
                    val av = data.getParcelable<AllowViewEntity?>("select_view")
                    // As with the category, a missing "view_type" sets viewType to 0.
                    val type = data.getInt("view_type")
                    (findCachedViewById(R.id.tv_allow_view) as TextView).text = av?.title
                    allowView = av
                    viewType = type
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // camera
            2 -> {
                // cameraFile is inherited from the base class. A missing file clears imagePath,
                // and cropImage then does nothing.
                if (cameraFile != null && cameraFile.exists()) {
                    imagePath = cameraFile.absolutePath
                    Logger.i("相机拍摄图片路径>>>$imagePath")
                } else {
                    imagePath = null
                }
                cropImage()
            }

            // album
            3 -> {
                if (null != data) {
                    // Every returned path is logged, but imagePath keeps only the last one, so a
                    // single image is cropped.
                    for (path in data.getStringArrayListExtra("select_result")) {
                        Logger.i("从相册选的路径>>>>>>>$path")
                        imagePath = path
                    }
                } else {
                    imagePath = null
                }
                cropImage()
            }

            // crop
            UCrop.REQUEST_CROP ->
                handleCropResult(data)
        }
    }

    private fun handleCropResult(result: Intent?) {
        if (result != null) {
            // A canceled crop gives no output URI and nothing happens; no loading was started in
            // that case.
            val resultUri = UCrop.getOutput(result)
            if (resultUri != null) {
                // Replaces the source path with the cropped file's path, which the upload observer
                // later shows.
                imagePath = resultUri.path
                Logger.i("上传图片路径: $imagePath")

                // showCountedLoading() is only called after the file check, so a missing file never
                // leaves the count unbalanced.
                val file = File(imagePath!!)
                if (!file.exists()) {
                    ToastUtils.show(context, "获取图片路径失败了，请重试")
                    return
                }
                mActivity.showCountedLoading()

                presenter?.uploadImage(file)
            }
        }
    }

    private fun showImageSourceDialog() {
        UploadPhotoDialog(context)
            .initView()
            .setListener(object : UploadPhotoDialog.OnUploadPhotoListener {
                override fun onAlbum() {
                    XXPermissions.with(mActivity)
                        .permission(Permission.Group.STORAGE)
                        .request(object : OnPermission {
                            override fun hasPermission(granted: MutableList<String>, all: Boolean) {
                                // Arguments 1 and true go to the inherited startAlbum; its result
                                // comes back with request code 3.
                                startAlbum(1, true)
                            }

                            override fun noPermission(
                                denied: MutableList<String>,
                                quick: Boolean
                            ) {
                                // On denial, a dialog offers a button that opens the app's
                                // permission settings; nothing else changes.
                                MessageDialog(context).builder()
                                    .setTitle("温馨提示")
                                    .setMessage("此功能需要访问您的图片文件，请准许我们使用此项权限。可在-设置-应用-${getString(R.string.app_name)}-权限进行开启!")
                                    .setNegativeButton(getString(R.string.cancel), null)
                                    .setPositiveButton(
                                        "带我去设置",
                                        View.OnClickListener { XXPermissions.gotoPermissionSettings(context) })
                                    .show()
                            }
                        })
                }

                override fun onCamera() {
                    XXPermissions.with(mActivity)
                        .permission(Permission.CAMERA)
                        .request(object : OnPermission {
                            override fun hasPermission(granted: MutableList<String>, all: Boolean) {
                                // The inherited startCamera returns with request code 2 and is
                                // expected to write to cameraFile.
                                startCamera()
                            }

                            override fun noPermission(
                                denied: MutableList<String>,
                                quick: Boolean
                            ) {
                                MessageDialog(context).builder()
                                    .setTitle("温馨提示")
                                    .setMessage("此功能需要访问您的相机，请准许我们使用此项权限。可在-设置-应用-${getString(R.string.app_name)}-权限进行开启!")
                                    .setNegativeButton(getString(R.string.cancel), null)
                                    .setPositiveButton(
                                        "带我去设置",
                                        View.OnClickListener { XXPermissions.gotoPermissionSettings(context) })
                                    .show()
                            }
                        })
                }
            }).setCancelable(false)
            .show()
    }

    /**
     * Writes each crop to a new random file in the activity's cache directory, so crops never
     * overwrite one another. The 1:1 ratio makes every photo square.
     */
    private fun cropImage() {
        imagePath?.let {
            val sourceUri = Uri.fromFile(File(it))
            val destUri =
                Uri.fromFile(File(mActivity.cacheDir, "${UUID.randomUUID().toString()}.jpg"))
            UCrop.of(sourceUri, destUri)
                .withTargetActivity(CropAvatarActivity::class.java)
                .withAspectRatio(1.0f, 1.0f)
                .start(mActivity, this)
        }
    }

    companion object {
        /**
         * Takes no arguments; the category and visibility start at their defaults.
         */
        fun newInstance(): IssueDynamicFragment = IssueDynamicFragment()
    }
}
