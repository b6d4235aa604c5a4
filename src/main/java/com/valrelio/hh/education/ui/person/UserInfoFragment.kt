/*
 * Lets the user edit their own profile: avatar, name, sex, birthday and phone. Each row click in
 * onClick opens a dialog, picker or child fragment; the chosen value goes to the presenter through
 * updateUserInfo, with a field code (2 name, 3 sex, 4 birthday), or through uploadImage for the
 * avatar. Every such call first shows the activity's loading dialog, and the two callbacks in
 * observeData hide it again. For the avatar, a camera (request 2) or album (request 3) result sets
 * imagePath, startCrop hands it to UCrop, and the crop result reaches handleCropResult. Displayed
 * values are read from userInfo, which is fetched once in onEnterAnimationEnd.
 */
package com.valrelio.hh.education.ui.person

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.valrelio.hh.education.R
import com.valrelio.hh.education.base.BasePresenter
import com.valrelio.hh.education.base.BaseObserver
import com.valrelio.hh.education.base.Callback
import com.valrelio.hh.education.base.MVVMFragment
import com.valrelio.hh.education.base.RxBus
import com.valrelio.hh.education.DateTimeUtil
import com.valrelio.hh.education.UserDataManager
import com.valrelio.hh.education.model.UserInfoEntity
import com.valrelio.hh.education.ui.CropAvatarActivity
import com.valrelio.hh.education.widget.UploadPhotoDialog
import com.hjq.permissions.OnPermission
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.kevin.crop.UCrop
import com.renvafen.utils.Logger
import com.renvafen.utils.ImageLoader
import com.renvafen.utils.ToastUtils
import com.renvafen.pickerview.OptionsPickerView
import com.renvafen.pickerview.TimePickerView
import com.renvafen.widget.AppTitleBar
import com.renvafen.widget.MessageDialog

import java.io.File
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.UUID

class UserInfoFragment : MVVMFragment<PersonPresenter>(), View.OnClickListener {

    /**
     * Created on the first sex-row click and reused after that; onBackPressedSupport checks it so
     * that back closes the picker.
     */
    private var sexPicker: OptionsPickerView<String>? = null
    /**
     * Created lazily on the first birthday-row click, the same way as sexPicker.
     */
    private var birthdayPicker: TimePickerView? = null
    /**
     * The user loaded in onEnterAnimationEnd; the refreshes in observeData and the phone event
     * re-read its fields.
     */
    private var userInfo: UserInfoEntity? = null

    /**
     * Set by the camera or album branch of onActivityResult, read by startCrop as the crop source,
     * then overwritten with the cropped file's path in handleCropResult.
     */
    private var imagePath: String? = null

    /**
     * Handles the crop result. Null data or a null output URI does nothing, so no progress dialog
     * is shown. The dialog is only shown once the cropped file exists, and it is dismissed by
     * either observer in observeData.
     */
    private fun handleCropResult(data: Intent?) {
        data?.let {
            val resultUri = UCrop.getOutput(it)
            resultUri?.let {
                imagePath = it.path
                Logger.i("上传图片路径: $imagePath")

                val newFile = File(imagePath)
                if (!newFile.exists()) {
                    ToastUtils.show(context, "获取图片路径失败了，请重试")
                } else {
                    mActivity.showLoading()
                    presenter?.also {
                        it.uploadImage(newFile)
                    }
                }
            }
        }
    }

    /**
     * A null imagePath makes this a no-op, so a failed camera or album pick simply ends the flow.
     * Each call writes to a new UUID-named .jpg in the cache directory, so earlier crops are never
     * overwritten. The 1:1 ratio gives a square avatar. Passing this fragment to start makes the
     * result come back to this fragment's onActivityResult under UCrop.REQUEST_CROP.
     */
    private fun startCrop() {
        imagePath?.also {
            val sourceUri = Uri.fromFile(File(it))
            val destinationUri = Uri.fromFile(
                File(mActivity.cacheDir, UUID.randomUUID().toString() + ".jpg")
            )
            UCrop.of(sourceUri, destinationUri)
                .withTargetActivity(CropAvatarActivity::class.java)
                .withAspectRatio(1f, 1f)
                .start(mActivity, this@UserInfoFragment)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request codes 2 and 3 are the camera and album results; the UCrop code comes from
        // startCrop. Any other code is ignored.
        when (requestCode) {
            // camera
            2 -> {
                val photoFile = cameraFile
                // Only a cameraFile that exists on disk is used. Otherwise imagePath is cleared,
                // and startCrop below does nothing.
                imagePath = if (photoFile?.exists() == true) {
                    photoFile.absolutePath.also {
                        Logger.i("相机拍摄图片路径>>>$it")
                    }
                } else null
                startCrop()
            }
            // album
            3 -> {
                // When several paths come back, the loop leaves the last one in imagePath. An
                // empty list leaves imagePath at the value it had before.
                imagePath = if (data != null) {
                    val stringArrayListExtra = data.getStringArrayListExtra("select_result")
                    for (localPath in stringArrayListExtra) {
                        Logger.i("从相册选的路径>>>>>>>$localPath")
                        imagePath = localPath
                    }
                    imagePath
                } else null
                startCrop()
            }
            // crop
            UCrop.REQUEST_CROP -> {
                handleCropResult(data)
            }
        }
    }

    /**
     * Back first closes whichever picker is open and consumes the event, checking the sex picker
     * before the birthday picker. Only when neither is showing does the base class handle back,
     * for example by popping the fragment.
     */
    override fun onBackPressedSupport(): Boolean {
        return if (sexPicker?.isShowing() == true) {
            sexPicker?.dismiss()
            true
        } else if (birthdayPicker?.isShowing() == true) {
            birthdayPicker?.dismiss()
            true
        } else {
            super.onBackPressedSupport()
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ll_set_avatar -> {
                // The dialog cannot be cancelled, so the user must pick camera or album, or use
                // whatever close control the dialog itself offers.
                UploadPhotoDialog(context).initView().setListener(object : UploadPhotoDialog.OnUploadPhotoListener {

                    override fun onCamera() {
                        XXPermissions.with(mActivity)
                            .permission(Permission.CAMERA)
                            .request(object : OnPermission {

                                // Any grant callback opens the camera; the isAll flag is not
                                // checked.
                                override fun hasPermission(granted: List<String>, isAll: Boolean) {
                                    startCamera()
                                }

                                // On denial, the dialog's positive button leads to the app's
                                // system permission settings. The negative button only dismisses
                                // the dialog.
                                override fun noPermission(denied: List<String>, quick: Boolean) {
                                    MessageDialog(context).builder()
                                        .setTitle("温馨提示")
                                        .setMessage("此功能需要访问您的相机，请准允我们使用此项权限。可在-设置-应用-${getString(R.string.app_name)}-权限进行开启!")
                                        .setNegativeButton(getString(R.string.cancel), null)
                                        .setPositiveButton("带我去设置", object : View.OnClickListener {
                                            override fun onClick(v: View) {
                                                XXPermissions.gotoPermissionSettings(context)
                                            }
                                        }).show()
                                }

                            })
                    }

                    override fun onAlbum() {
                        XXPermissions.with(mActivity)
                            .permission(Permission.Group.STORAGE)
                            .request(object : OnPermission {

                                override fun hasPermission(granted: List<String>, isAll: Boolean) {
                                    startAlbum(1, true)
                                }

                                override fun noPermission(denied: List<String>, quick: Boolean) {
                                    MessageDialog(context).builder()
                                        .setTitle("温馨提示")
                                        .setMessage("此功能需要访问您的图片文件，请准允我们使用此项权限。可在-设置-应用-${getString(R.string.app_name)}-权限进行开启!")
                                        .setNegativeButton(getString(R.string.cancel), null)
                                        .setPositiveButton("带我去设置", object : View.OnClickListener {
                                            override fun onClick(v: View) {
                                                XXPermissions.gotoPermissionSettings(context)
                                            }
                                        }).show()
                                }

                            })
                    }

                }).setCancelable(false).show()
            }
            R.id.ll_set_name -> {
                // Request code 1 is matched in onFragmentResult, which reads the new name from the
                // returned bundle.
                startForResult(ChangeNameFragment(), 1)
            }
            R.id.ll_set_sex -> {
                if (sexPicker == null) {
                    val sexList = ArrayList<String>()
                    sexList.add("男")
                    sexList.add("女")
                    // The list order fixes the option indexes: index 0 is "男" and index 1 is "女".
                    sexPicker = OptionsPickerView<String>(context).apply {
                        setPicker(sexList)
                        setCyclic(false)
                        setOnOptionsSelectListener(object : OptionsPickerView.OnOptionsSelectListener {
                            override fun onOptionsSelect(options1: Int, options2: Int, options3: Int) {
                                mActivity.showLoading()
                                presenter?.also {
                                    // Maps the picker index to the stored code the display logic
                                    // expects: index 0 becomes 1 and shows as "男", index 1 becomes
                                    // 0 and shows as "女". The -1 branch is not reachable with a
                                    // two-item list.
                                    val sex = when (options1) {
                                        0 -> 1
                                        1 -> 0
                                        else -> -1
                                    }
                                    // Field code 3 comes back through getIntegerData and selects
                                    // the sex refresh in observeData.
                                    it.updateUserInfo(null, null, sex, null, 3)
                                }
                            }
                        })
                    }
                }
                sexPicker?.show()
            }
            R.id.ll_set_birthday -> {
                if (birthdayPicker == null) {
                    birthdayPicker = TimePickerView(context, TimePickerView.Type.YEAR_MONTH_DAY).apply {
                        setCyclic(false)
                        val year = Calendar.getInstance().get(Calendar.YEAR)
                        // Limits selection to the last hundred years. For a current year N, the
                        // wheel spans N−100 through N, starting at today's date.
                        setRange(year - 100, year)
                        setTime(Date())
                        setCancelable(true)
                        setOnTimeSelectListener(object : TimePickerView.OnTimeSelectListener {
                            override fun onTimeSelect(date: Date) {
                                mActivity.showLoading()
                                presenter?.also {
                                    // The date is formatted by DateTimeUtil before sending. Field
                                    // code 4 selects the birthday refresh in observeData.
                                    it.updateUserInfo(null, null, null, DateTimeUtil.formatDate(date.time), 4)
                                }
                            }
                        })
                    }
                }
                birthdayPicker?.show()
            }
            R.id.ll_set_phone -> {
                // No result is requested here; the phone label is refreshed by the
                // "user_change_phone" RxBus event handled in registerEvents.
                start(ChangePhoneFragment())
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the RxBus subscription added in registerEvents. Without this, a later
        // "user_change_phone" event would call requireView after the view is gone, and that call
        // throws.
        RxBus.getInstance().removeSubscriptions(this)
    }

    override fun onEnterAnimationEnd(savedInstanceState: Bundle?) {
        super.onEnterAnimationEnd(savedInstanceState)
        // The view is filled only after the enter animation ends, so the rows stay empty until
        // then. A null user leaves the texts empty and the avatar on its default drawable.
        userInfo = UserDataManager.getCurrentUser()
        ImageLoader.loadImage(context, requireView().findViewById(R.id.iv_user_avatar), userInfo?.headImage,
            R.drawable.ic_user_avatar_default)
        requireView().findViewById<TextView>(R.id.tv_user_name).text = userInfo?.userName
        // Sex codes 1 and 0 map to the two labels, and any other value, including null, shows
        // "保密". observeData repeats the same mapping.
        requireView().findViewById<TextView>(R.id.tv_user_sex).text = if (userInfo?.sex == 1) "男"
        else if (userInfo?.sex == 0) "女" else "保密"
        requireView().findViewById<TextView>(R.id.tv_user_birthday).text = DateTimeUtil.formatDate(DateTimeUtil.parseDateTime(userInfo?.birthday))
        requireView().findViewById<TextView>(R.id.tv_user_phone).text = userInfo?.phone
    }

    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)
        when (requestCode) {
            // Matches the request code passed with ChangeNameFragment. A null bundle, such as when
            // the child returns without a result, skips the update and shows no loading dialog.
            1 -> {
                data?.also {
                    val userName = it.getString("user_name")
                    mActivity.showLoading()
                    presenter?.also {
                        // Field code 2 selects the name refresh in observeData.
                        it.updateUserInfo(null, userName, null, null, 2)
                    }
                }
            }
        }
    }

    override fun initView(savedInstanceState: Bundle?) {
        setStatusBarColor(R.color.title_bar_color)
        // The title bar's left button pops this fragment.
        requireView().findViewById<AppTitleBar>(R.id.title_bar).setLeftLayoutClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                pop()
            }
        })
        // All five rows share this fragment as their listener; onClick dispatches by view id.
        requireView().findViewById<LinearLayout>(R.id.ll_set_avatar).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.ll_set_name).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.ll_set_sex).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.ll_set_birthday).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.ll_set_phone).setOnClickListener(this)
    }

    override fun observeData() {
        super.observeData()
        // The Integer result names which field changed: 1 avatar, 2 name, 3 sex, 4 birthday. Only
        // that field's view is refreshed from userInfo. A code outside these still hides loading
        // and shows the success toast.
        bindCallback(presenter?.getIntegerData(), object : Callback<Int> {
            override fun accept(integer: Int?) {
                mActivity.hideLoading()
                ToastUtils.show(context, "更新成功")
                when (integer) {
                    // avatar
                    1 -> {
                        ImageLoader.loadImage(context, requireView().findViewById(R.id.iv_user_avatar), userInfo?.headImage,
                            R.drawable.ic_user_avatar_default)
                    }
                    // user name
                    2 -> {
                        requireView().findViewById<TextView>(R.id.tv_user_name).text = userInfo?.userName
                    }
                    // sex
                    3 -> {
                        requireView().findViewById<TextView>(R.id.tv_user_sex).text =
                            if (userInfo?.sex == 1) "男"
                            else if (userInfo?.sex == 0) "女" else "保密"
                    }
                    // birthday
                    4 -> {
                        requireView().findViewById<TextView>(R.id.tv_user_birthday).text = DateTimeUtil.formatDate(DateTimeUtil.parseDateTime(userInfo?.birthday))
                    }
                }
            }
        })
        // The String channel also hides the loading dialog and shows the message as given, so
        // every showLoading call is balanced whichever channel answers.
        bindCallback(presenter?.stringData, object : Callback<String?> {
            override fun accept(string: String?) {
                mActivity.hideLoading()
                ToastUtils.show(context, string)
            }
        })
    }

    override fun createPresenter(): PersonPresenter = PersonPresenter(context)

    override fun getLayoutId(): Int = R.layout.fragment_user_info

    override fun registerEvents() {
        super.registerEvents()
        // This subscription is tied to this fragment as its key, so onDestroyView can remove it.
        RxBus.getInstance().addSubscription(this, RxBus.getInstance().toObservable<String>(String::class.java)
            .subscribeWith(object : BaseObserver<String>() {
                override fun consume(action: String) {
                    // Only "user_change_phone" is handled; every other String on the bus is
                    // ignored.
                    when(action) {
                        "user_change_phone" -> {
                            requireView().findViewById<TextView>(R.id.tv_user_phone).text = userInfo?.phone
                        }
                    }
                }
            }))
    }
}
