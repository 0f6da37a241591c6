/*
 * Fetches the captcha picture through a Retrofit service created for each load, decodes it on the
 * dialog's lifecycle scope and shows it. Each tap on the picture repeats the fetch. The type given
 * at construction goes as the "type" query of every fetch. A trimmed entry that is empty only
 * shows a toast and leaves the dialog open, and cancel dismisses without calling onCode.
 */
package com.talbera.basic.dialog

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.talbera.basic.R
import com.talbera.basic.data.http.API_URLs
import com.talbera.basic.data.network.HttpManager
import com.talbera.basic.databinding.BasicDialogImageVerifyCodeBinding
import com.talbera.bizlibrary.dialog.BaseDialog2
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.libutil.commonutil.Clog
import com.talbera.libutil.uiutil.widget.ToastHelper
import kotlinx.coroutines.launch
import okhttp3.ResponseBody
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * The image captcha the server asks for before a login or a code is sent: the picture comes from
 * URL_VERIFY_IMAGE for this device (tap it for another), and the typed code goes to [onCode] as the
 * dialog closes.
 */
class ImageVerifyCodeDialog(
    private val type: String,
    private val onCode: (String) -> Unit
) : BaseDialog2<BasicDialogImageVerifyCodeBinding>() {

    /**
     * Private and used for one call: the raw body is returned so the image bytes can be decoded
     * directly.
     */
    private interface CaptchaApi {
        @GET(API_URLs.URL_VERIFY_IMAGE)
        suspend fun getCaptcha(@Query("type") type: String): ResponseBody
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadImage()
        binding.ivCaptcha.setOnFilterFastClickListener { loadImage() }
        binding.tvCancel.setOnFilterFastClickListener { dismiss() }
        binding.tvConfirm.setOnFilterFastClickListener {
            // Trimmed, so an entry of only spaces counts as empty.
            val code = binding.etCode.text.toString().trim()
            if (code.isEmpty()) {
                ToastHelper.show(getString(R.string.basic_enter_captcha))
            } else {
                onCode(code)
                dismiss()
            }
        }
    }

    private fun loadImage() {
        // lifecycleScope is the Fragment's, so a fetch still running when the dialog is destroyed
        // is cancelled with it.
        lifecycleScope.launch {
            try {
                // bytes() reads the whole body and closes it; a non-2xx reply throws before this
                // point and lands in the catch.
                val bytes = HttpManager.create(CaptchaApi::class.java).getCaptcha(type).bytes()
                // decodeByteArray gives null for bytes that are not an image, which clears the
                // view instead of throwing.
                binding.ivCaptcha.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.size))
            } catch (e: Exception) {
                Clog.e("ImageVerifyCode", "captcha image: $e")
                ToastHelper.show(getString(R.string.basic_captcha_image_fail))
            }
        }
    }
}
