/*
 * Wraps the PictureSelector library so callers can open either the camera or a styled, image-only
 * gallery with one call. Each call builds a new PictureSelector session and attaches three
 * listeners defined here. One shows a toast when too few images are picked. The other two share
 * the caller's optional `llPermission` panel: the intercept listener makes it visible while
 * permissions are requested and hides it once they are granted, and the denied listener hides it.
 * Results are delivered only through the caller's `OnResultCallbackListener`.
 */
package com.talbera.basic.helper

import android.Manifest
import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.talbera.bizlibrary.utils.SdkVersionUtils
import com.talbera.libutil.commonutil.Clog
import com.talbera.libutil.commonutil.DpToPxUtil
import com.talbera.libutil.uiutil.widget.ToastHelper
import com.talbera.picturelib.CompressEngine
import com.talbera.picturelib.CustomCropEngine
import com.talbera.picturelib.GlideEngine
import com.luck.picture.lib.basic.PictureSelector
import com.luck.picture.lib.config.SelectMimeType
import com.luck.picture.lib.config.SelectorConfig
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnCallbackListener
import com.luck.picture.lib.interfaces.OnPermissionDeniedListener
import com.luck.picture.lib.interfaces.OnPermissionsInterceptListener
import com.luck.picture.lib.interfaces.OnRequestPermissionListener
import com.luck.picture.lib.interfaces.OnResultCallbackListener
import com.luck.picture.lib.interfaces.OnSelectLimitTipsListener
import com.luck.picture.lib.R
import com.luck.picture.lib.permissions.PermissionChecker
import com.luck.picture.lib.permissions.PermissionConfig
import com.luck.picture.lib.permissions.PermissionResultCallback
import com.luck.picture.lib.style.BottomNavBarStyle
import com.luck.picture.lib.style.PictureSelectorStyle
import com.luck.picture.lib.style.PictureWindowAnimationStyle
import com.luck.picture.lib.style.SelectMainStyle
import com.luck.picture.lib.style.TitleBarStyle
import com.luck.picture.lib.utils.SandboxTransformUtils

object PictureSelectorHelper {
    /**
     * Returning true tells the selector that the tip was handled here; returning false for any
     * other limit type leaves that limit's handling to the library.
     */
    private class CustomOnSelectLimitTipsListener : OnSelectLimitTipsListener {
        override fun onSelectLimitTips(
            context: Context?,
            result: LocalMedia?,
            config: SelectorConfig,
            limitType: Int
        ): Boolean {
            //5：最少选择数量限制
            if(limitType == 5){
                // The message text is built from `config.minSelectNum`, so it always states the
                // minimum configured for the current session.
                ToastHelper.show("图片最少不能低于${config.minSelectNum}张")
                return true
            }
            return false
        }

    }

    /**
     * Holds the same `llPermission` view that is passed to the intercept listener, so the panel
     * shown during a request is hidden again on denial. A null view makes `onDenied` do nothing.
     */
    class CustomOnPermissionDeniedListener(
        var llPermission: LinearLayout?
    ) : OnPermissionDeniedListener {
        override fun onDenied(
            fragment: Fragment,
            permissionArray: Array<out String>,
            requestCode: Int,
            call: OnCallbackListener<Boolean>?
        ) {
            // Only the panel is hidden; `call` is never invoked, so nothing is reported back
            // through it from this method.
            llPermission?.setVisibility(View.GONE)
        }
    }

    /**
     * Replaces the library's own permission check and request. `llPermission` is a nullable `var`,
     * so every use is null-safe and a null view simply skips the show or hide steps.
     */
    class CustomOnPermissionsInterceptListener(var llPermission: LinearLayout?) : OnPermissionsInterceptListener{

        /**
         * 是否仅请求相机权限，且相机权限已授予
         */
        private fun checkCamara(context : Context , permissionArray:Array<out String>?):Boolean{
            return permissionArray != null && permissionArray.size == 1 && permissionArray[0] == Manifest.permission.CAMERA &&
                    PermissionChecker.checkSelfPermission(context, PermissionConfig.CAMERA)
        }

        /**
         * 请求读取媒体权限时，是否已授予部分媒体访问权限
         */
        private fun checkReadMediaVisualUserSelected(context : Context , permissionArray:Array<out String>?):Boolean{
            return permissionArray != null && SdkVersionUtils.isTIRAMISU() &&
                    (permissionArray.contains(
                        Manifest.permission.READ_MEDIA_IMAGES)
                            || permissionArray.contains(Manifest.permission.READ_MEDIA_VIDEO)) &&
                    PermissionChecker.checkSelfPermission(context, arrayOf(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED))
        }

        /**
         * A null fragment or a null array both count as "not granted". An empty array skips the
         * camera branch and is checked by the media branches below.
         */
        override fun hasPermissions(fragment: Fragment?, permissionArray: Array<String>?): Boolean {
            fragment ?:return false
            permissionArray ?:return false
            // Only the first entry is compared with the first entry of `PermissionConfig.CAMERA`,
            // so an array that starts with the camera permission is judged entirely by the full
            // check, without the partial-media fallback.
            if (permissionArray.isNotEmpty() && TextUtils.equals(permissionArray[0],PermissionConfig.CAMERA[0])){
                //首个权限为相机权限
                return PermissionChecker.isCheckSelfPermission(fragment.requireContext(),permissionArray)
            }else{
                // On Android 13 (API 33) and later, partial access counts as granted. This is the
                // case where the user has allowed only selected photos, which shows up as
                // `READ_MEDIA_VISUAL_USER_SELECTED` even though the full media permissions are
                // missing.
                if (SdkVersionUtils.isTIRAMISU()){
                    return PermissionChecker.isCheckSelfPermission(fragment.requireContext(),permissionArray)
                            || PermissionChecker.checkSelfPermission(fragment.requireContext(), arrayOf(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED))
                }else{
                    return PermissionChecker.isCheckSelfPermission(fragment.requireContext(),permissionArray)
                }
            }
        }

        /**
         * A null array does nothing: the panel is not shown and `call` is never invoked, so the
         * selector receives no answer for that request.
         */
        override fun requestPermission(
            fragment: Fragment,
            permissionArray: Array<out String>?,
            call: OnRequestPermissionListener
        ) {
            permissionArray?.let {
                // The panel is made visible before the system dialog appears. It stays visible
                // until a grant, or until `CustomOnPermissionDeniedListener` hides it.
                llPermission?.setVisibility(View.VISIBLE)
                this.doRequestPermission(fragment, it, call)
            }
        }

        /**
         * 真正做权限申请操作的方法
         */
        private fun doRequestPermission(
            fragment: Fragment,
            permissionArray: Array<out String>,
            call: OnRequestPermissionListener?
        ) {
            // The shared `PermissionChecker` performs the actual request. It reports back with the
            // original array and a boolean, which is the shape
            // `OnRequestPermissionListener.onCall` expects.
            PermissionChecker.getInstance().requestPermissions(fragment, permissionArray, object : PermissionResultCallback{
                override fun onGranted() {
                    llPermission?.setVisibility(View.GONE)
                    call?.let {
                        it.onCall(permissionArray, true)
                    }
                }

                // The denied path does not hide the panel itself; it only logs and reports false
                // to `call`.
                override fun onDenied() {
                    Clog.d("PictureSelectorHelper", "doRequestPermission onDenied")
                    call?.let {
                        it.onCall(permissionArray, false)
                    }
                }
            })
        }
    }


    /**
     * 打开相机界面
     *
     * @param context
     * @param callBack
     */
    @JvmStatic
    fun openCamera(
        context: Context,
        isCut: Boolean = false,
        llPermission: LinearLayout?,
        callBack: OnResultCallbackListener<LocalMedia>
    ) {
        // Unlike the gallery, no image engine or UI style is set here. `isCut` only decides
        // whether a `CustomCropEngine` is attached, and null means no crop step. The result comes
        // back through `forResultActivity`.
        PictureSelector.create(context)
            .openCamera(SelectMimeType.ofImage())
            .setCropEngine(
                if (isCut) CustomCropEngine(context) else null
            )
            .setCompressEngine(CompressEngine())
            //最少选择数量限制
            .setSelectLimitTipsListener(CustomOnSelectLimitTipsListener())
            //申请权限
            .setPermissionsInterceptListener(CustomOnPermissionsInterceptListener(llPermission))
            .setPermissionDeniedListener(CustomOnPermissionDeniedListener(llPermission))
            .forResultActivity(callBack)
    }



    /**
     * 打开图片选择界面
     * @param context Context
     * @param callBack OnResultCallbackListener<LocalMedia>
     */
    @JvmStatic
    fun showPictureSelectorView(
        context: Context?,
        maxSelectNum: Int = 1,
        maxSelectSize: Long = 15 * 1024 * 1024L,
        isCut: Boolean = false,
        llPermission: LinearLayout?,
        callBack: OnResultCallbackListener<LocalMedia>
    ) {
        // With a null context the method returns silently, so `callBack` is never called.
        context ?: return
        //1.设置TitleBar样式
        val titleBarStyle = TitleBarStyle().apply {
            // Title bar colours and icons come from the picture library's resources and from the
            // `bizlibrary` and `basic` modules' resources.
            titleBackgroundColor = ContextCompat.getColor(context,R.color.ps_color_white)
            titleLeftBackResource = com.talbera.bizlibrary.R.mipmap.base_ic_close_2
            titleBarLineColor = Color.parseColor("#5D6066")
            titleTextColor = Color.parseColor("#1E222B")
            titleTextSize = 18
            isDisplayTitleBarLine = true
            titleDrawableRightResource = com.talbera.basic.R.mipmap.basic_ic_arrow_popup
        }
        //2.1 自定义底部导航栏
        val bottomNavBarStyle = BottomNavBarStyle().apply {
            // The 55dp height is converted to pixels for the current screen density before it is
            // handed to the style.
            bottomNarBarHeight = DpToPxUtil.dip2px(context,55f)
            bottomNarBarBackgroundColor = Color.parseColor("#ffffff")
            bottomPreviewNormalTextColor = Color.parseColor("#333333")
            // Turns off the selected-count hint on the bottom bar's complete button.
            isCompleteCountTips = false
        }

        //设置窗口效果
        val windowAnimationStyle = PictureWindowAnimationStyle().apply {
            this.activityEnterAnimation = R.anim.ps_anim_up_in
            this.activityExitAnimation = R.anim.ps_anim_down_out
        }

        //图片列表选择按钮样式
        val selectMainStyle = SelectMainStyle()
        // The list and preview selection markers share one drawable, so the two check states look
        // the same.
        selectMainStyle.selectBackground = com.talbera.bizlibrary.R.drawable.base_white_preview_selector
        selectMainStyle.previewSelectBackground = com.talbera.bizlibrary.R.drawable.base_white_preview_selector
        selectMainStyle.statusBarColor = ContextCompat.getColor(context, R.color.ps_color_white)//状态栏颜色
        selectMainStyle.previewSelectTextColor = ContextCompat.getColor(context, R.color.ps_color_white)//预览的我的资源顶部标题右侧按钮文字颜色
        selectMainStyle.statusBarColor = ContextCompat.getColor(context, R.color.ps_color_white)
        selectMainStyle.isSelectNumberStyle = true//预览的我的资源顶部标题是否选择数字
        // The button text comes from the library's `ps_done_front_num` string resource.
        selectMainStyle.setSelectText(context.resources.getString(R.string.ps_done_front_num))//预览的我的资源顶部标题右侧按钮文字
        selectMainStyle.selectTextColor = ContextCompat.getColor(context, R.color.ps_color_white)//预览的我的资源顶部标题右侧按钮文字颜色
        selectMainStyle.selectNormalTextColor = ContextCompat.getColor(context, R.color.ps_color_white)//预览的我的资源顶部标题右侧按钮文字颜色

        //3.样式集合类 传递当前选择器的UI样式
        val selectorStyle = PictureSelectorStyle().apply {
            setTitleBarStyle(titleBarStyle)
            setBottomBarStyle(bottomNavBarStyle)
            setWindowAnimationStyle(windowAnimationStyle)
            setSelectMainStyle(selectMainStyle)
        }

        // Opens an image-only gallery without preview and without a camera tile. GIF, WebP and BMP
        // are filtered out, and the original-image toggle is off.
        PictureSelector.create(context)
            .openGallery(SelectMimeType.ofImage())
            .setSelectorUIStyle(selectorStyle) //设置UI样式
            .isPreviewImage(false)//是否启动图片预览界面
            .setSelectionMode(if(maxSelectNum == 1) 1 // 单选 or 多选
                else 2)
            .setMaxSelectNum(maxSelectNum)// 最大选择数量
            .setSelectMaxFileSize(maxSelectSize)//单个图片的最大大小
            //最少选择数量限制
            .setSelectLimitTipsListener(CustomOnSelectLimitTipsListener())
            .setPermissionDeniedListener(CustomOnPermissionDeniedListener(llPermission))
            //申请权限
            .setPermissionsInterceptListener(CustomOnPermissionsInterceptListener(llPermission))
            .isDirectReturnSingle(true)//单选时选中即返回
            .isDisplayCamera(false)
            .setSandboxFileEngine { context, path, mimeType, call ->
                call?.onCallback(path,
                    SandboxTransformUtils.copyPathToSandbox(context, path, mimeType)
                )
            }
            .setImageEngine(GlideEngine.createGlideEngine())
            .setCropEngine(
                if (isCut) CustomCropEngine(context) else null
            )
            .setCompressEngine(CompressEngine())
            .isGif(false)
            .isWebp(false)
            .isBmp(false)
            .isOriginalControl(false)
            .forResult(callBack)
    }


}
