/*
 * Shows a batch rename dialog for a base name, a serial digit count kept within 1 to 4, and a
 * start serial zero-padded to that many digits, and hands all three to the constructor callback on
 * OK. Two TextWatchers keep the fields consistent. The count watcher clamps its own field and
 * rewrites the serial field, and the serial watcher clamps, trims or pads its own text. Each
 * rewrite uses setText, which runs the same watcher again, so every pass must end on text that
 * needs no further change.
 */
package com.talbera.device.dialog

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import com.talbera.basic.R
import com.talbera.bizlibrary.dialog.BaseDialog2
import com.talbera.device.databinding.DeviceDialogBatchRenameBinding
import com.talbera.libutil.commonutil.Clog
import kotlin.math.pow

/**
 * 类描述：批量重命名
 */
class BatchReNameDialog(private val okCallback:(text:String,seqNum:Int,fromStart:String)->Unit) : BaseDialog2<DeviceDialogBatchRenameBinding>() {
    /**
     * Number of digits in the serial. The count watcher keeps it between 1 and 4, and it is sent
     * as seqNum.
     */
    private var digitCount = 3
    /**
     * Start serial as shown text, padded to digitCount digits by the serial watcher; for example,
     * 1 with three digits becomes "001". It is sent as fromStart.
     */
    private var endSerial = "001"

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.run {
            // The first serial is 1, the lowest value, so subtract starts disabled. The serial
            // watcher does not run for the initial text, so it would not set this state.
            ivEndSerialSubtract.isEnabled = false
            ivEndSerialSubtract.setImageResource(R.mipmap.basic_ic_subtract_disable)
            tvCancel.setOnClickListener {dismiss()}
            // The callback runs before dismiss. The name text is not checked here and may be
            // empty.
            tvOk.setOnClickListener {
                okCallback.invoke(editContent.text.toString(),digitCount,endSerial)
                dismiss()
            }
            clearContent.setOnClickListener { editContent.setText("")}
            editContent.addTextChangedListener(object :TextWatcher{
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    // 有内容时才显示清除按钮
                    clearContent.visibility = if (s.isNullOrEmpty()) View.GONE else View.VISIBLE
                }
            })
            // The count is set before its watcher is attached, so the first "3" skips the logic
            // below.
            etStartSerialCount.setText(digitCount.toString())
            etStartSerialCount.addTextChangedListener(object :TextWatcher{
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    val text = s?:return
                    // An empty count disables OK and leaves digitCount as it was, so the serial
                    // keeps its old width.
                    if (text.isEmpty()){
                        setOkEnabled(false)
                    }else{
                        if (!etEndSerialCount.text.isNullOrEmpty()){
                            setOkEnabled(true)
                        }
                        // Text that fails to parse, including a number too large for Int, leaves 0
                        // here, and the next step clamps that to 1.
                        var currentSeq = 0

                        try {
                            currentSeq = text.toString().toInt()

                        }catch (e:Exception){
                        }
                        // Clamping rewrites the field, and that runs this watcher again with the
                        // clamped text. For example, typing 7 sets "4", and the nested run
                        // finishes with digitCount 4 before this outer run goes on.
                        if (currentSeq<1){
                            digitCount = 1
                            etStartSerialCount.setText(digitCount.toString())
                        }else if (currentSeq > 4){
                            digitCount = 4
                            etStartSerialCount.setText(digitCount.toString())
                        }else{
                            digitCount = currentSeq
                        }

                        // Each step button is disabled at its bound, so clicks cannot push the
                        // count outside 1 to 4.
                        when(digitCount){
                            1->{
                                ivStartSerialSubtract.isEnabled = false
                                ivStartSerialAdd.isEnabled = true
                                ivStartSerialSubtract.setImageResource(R.mipmap.basic_ic_subtract_disable)
                                ivStartSerialAdd.setImageResource(R.mipmap.basic_ic_add)
                            }
                            4->{
                                ivStartSerialSubtract.isEnabled = true
                                ivStartSerialAdd.isEnabled = false
                                ivStartSerialAdd.setImageResource(R.mipmap.basic_ic_add_disable)
                                ivStartSerialSubtract.setImageResource(R.mipmap.basic_ic_subtract)
                            }
                            else ->{
                                ivStartSerialSubtract.isEnabled = true
                                ivStartSerialAdd.isEnabled = true
                                ivStartSerialAdd.setImageResource(R.mipmap.basic_ic_add)
                                ivStartSerialSubtract.setImageResource(R.mipmap.basic_ic_subtract)
                            }
                        }

                        try {
                            // Largest serial for this width: digitCount 2 gives 10^2 − 1 = 99.
                            val max = 10.0.pow(digitCount.toDouble()) - 1
                            val curItem = etEndSerialCount.text.toString()
                            // A serial too large for the new width is clamped; for example, "123"
                            // with two digits becomes "99". An empty serial makes toInt throw, and
                            // the catch skips this step.
                            if (curItem.toInt()>max){
                                etEndSerialCount.setText(max.toInt().toString())
                            }else{
                                // toInt drops the zeros built here, so the serial field gets the
                                // bare number ("001" becomes "1"). Its own watcher then pads it to
                                // the new width, for example "01" for two digits.
                                val ext = digitCount - currentSeq.toString().length
                                var eStr = ""
                                for (i in 0 until ext){
                                    eStr += "0"
                                }
                                eStr += curItem
                                etEndSerialCount.setText(eStr.toInt().toString())
                            }

                        }catch (e:Exception){
                        }

                    }

                }

            })
            etEndSerialCount.setText(endSerial)
            etEndSerialCount.addTextChangedListener(object :TextWatcher{
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    val text = s?:return
                    val str = text.toString()
                    // An empty serial disables OK and returns early, so endSerial keeps its last
                    // value.
                    if (str.isEmpty()){
                        setOkEnabled(false)
                        return
                    }
                    if (!etStartSerialCount.text.isNullOrEmpty()){
                        setOkEnabled(true)
                    }
                   val currentItemLen = str.length
                    Clog.d("BatchReNameDialog","序号位数：${digitCount}")
                    Clog.d("BatchReNameDialog","当前文案长度：${currentItemLen}")
                    val max = 10.0.pow(digitCount.toDouble()) - 1
                    // The text must be digits that fit in an Int. A value above max is replaced by
                    // max, the cursor moves to the end, and the rewrite runs this watcher again
                    // with text that already fits.
                    if (str.toInt()>max){
                        endSerial = max.toInt().toString()
                        etEndSerialCount.setText(endSerial)
                        etEndSerialCount.setSelection(etEndSerialCount.text?.length?:0)

                    }else{
                        // A zero value such as "000" skips all rewriting, so endSerial keeps its
                        // previous value while the field shows the zeros.
                        if (str.toInt() != 0){
                            // The value is at most max here, so any characters beyond digitCount
                            // are leading zeros and are dropped. For example, "0012" with three
                            // digits becomes "012".
                            if (currentItemLen > digitCount){
                                val last = str.substring(currentItemLen - digitCount)
                                Clog.d("BatchReNameDialog","删0：${last}")
                                endSerial = last
                                Clog.d("BatchReNameDialog","设置文案：${endSerial}")
                                etEndSerialCount.setText(endSerial)
                                etEndSerialCount.setSelection(etEndSerialCount.text!!.length)
                            }else if (currentItemLen < digitCount){
                                val ext = digitCount - currentItemLen
                                var eStr = ""
                                for (i in 0 until ext){
                                    eStr += "0"
                                }
                                eStr += str
                                Clog.d("BatchReNameDialog","加0：${eStr}")
                                endSerial = eStr
                                if (digitCount - currentItemLen > 0){
                                    Clog.d("BatchReNameDialog","设置文案：${endSerial}")
                                    etEndSerialCount.setText(endSerial)
                                    etEndSerialCount.setSelection(etEndSerialCount.text?.length?:0)
                                }
                            }else{
                                // A value of full length is stored without setText, and that ends
                                // the chain of nested watcher runs.
                                endSerial = str
                            }

                        }


                    }
                    // Sets the serial step buttons from the stored value: subtract is off at 1,
                    // add is off at max, and both are on in any other case or if parsing fails.
                    try {
                        val serial = endSerial.toInt()
                        if (serial == 1){
                            ivEndSerialAdd.isEnabled = true
                            ivEndSerialSubtract.isEnabled = false
                            ivEndSerialAdd.setImageResource(R.mipmap.basic_ic_add)
                            ivEndSerialSubtract.setImageResource(R.mipmap.basic_ic_subtract_disable)
                        }else if (endSerial.toInt() == max.toInt()){
                            ivEndSerialAdd.isEnabled = false
                            ivEndSerialSubtract.isEnabled = true
                            ivEndSerialAdd.setImageResource(R.mipmap.basic_ic_add_disable)
                            ivEndSerialSubtract.setImageResource(R.mipmap.basic_ic_subtract)
                        }else{
                            ivEndSerialAdd.isEnabled = true
                            ivEndSerialSubtract.isEnabled = true
                            ivEndSerialAdd.setImageResource(R.mipmap.basic_ic_add)
                            ivEndSerialSubtract.setImageResource(R.mipmap.basic_ic_subtract)
                        }

                    }catch (e:Exception){
                        ivEndSerialAdd.isEnabled = true
                        ivEndSerialSubtract.isEnabled = true
                        ivEndSerialAdd.setImageResource(R.mipmap.basic_ic_add)
                        ivEndSerialSubtract.setImageResource(R.mipmap.basic_ic_subtract)
                    }
                }

            })
            // Steps the count and leaves it to the count watcher to clamp it, update the buttons
            // and resize the serial.
            ivStartSerialSubtract.setOnClickListener {
                digitCount--
                etStartSerialCount.setText(digitCount.toString())
            }
            ivStartSerialAdd.setOnClickListener {
                digitCount++
                etStartSerialCount.setText(digitCount.toString())
            }
            // Subtract disables itself when the serial reaches 1. The watcher then pads the bare
            // number, so "4" shows as "004" with three digits.
            ivEndSerialSubtract.setOnClickListener {
                val current = endSerial.toInt() - 1
                if (current == 1){
                    ivEndSerialSubtract.isEnabled = false
                    ivEndSerialSubtract.setImageResource(R.mipmap.basic_ic_subtract_disable)
                }
                endSerial = current.toString()
                etEndSerialCount.setText(endSerial)

            }
            // Depends on the watcher: the add button is off at max, and the watcher clamps any
            // larger value back to max.
            ivEndSerialAdd.setOnClickListener {
                val current = endSerial.toInt() + 1
                endSerial = current.toString()
                etEndSerialCount.setText(endSerial)
            }
        }

    }

    /**
     * Changes OK's enabled flag and its background together, so the button's look matches whether
     * taps are taken.
     */
    private fun setOkEnabled(enabled:Boolean){
        binding.run {
            if (enabled){
                this.tvOk.isEnabled = true
                this.tvOk.setBackgroundResource(R.drawable.basic_theme_bg_btn_enable)
            }else{
                this.tvOk.isEnabled = false
                tvOk.setBackgroundResource(R.drawable.basic_bg_f1f2f6_20)
            }
        }
    }

    /**
     * Blocks dismissal by outside taps and sets the window width to 80% of the screen width (1080
     * px gives 864 px), with the height wrapping its content.
     */
    override fun onStart() {
        super.onStart()
        dialog?.apply {
            setCanceledOnTouchOutside(false)
            window?.setLayout((resources.displayMetrics.widthPixels*0.8).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }
}
