package com.sdk.cphone.media.utils

import android.annotation.SuppressLint
import android.graphics.ImageFormat
import androidx.camera.core.ImageProxy
import java.nio.ByteBuffer
import kotlin.math.min

object YUVUtils {

    private var yuvI420: ByteBuffer? = null
    private const val TAG = "YUVUtils"

    /**
     * Converts YUV_420_888 to NV21 bytebuffer.
     *
     *
     * The NV21 format consists of a single byte array containing the Y, U and V values. For an
     * image of size S, the first S positions of the array contain all the Y values. The remaining
     * positions contain interleaved V and U values. U and V are subsampled by a factor of 2 in both
     * dimensions, so there are S/4 U values and S/4 V values. In summary, the NV21 array will contain
     * S Y values followed by S/4 VU values: YYYYYYYYYYYYYY(...)YVUVUVUVU(...)VU
     *
     *
     * YUV_420_888 is a generic format that can describe any YUV image where U and V are subsampled
     * by a factor of 2 in both dimensions. [ImageProxy.getPlanes] returns an array with the Y, U
     * and V planes. Only the crop rectangle of each plane is copied.
     */
    fun convertToNV21(image: ImageProxy) : ByteArray {
        val imageRect = image.cropRect
        val imageFormat = image.format
        val width = imageRect.width()
        val height = imageRect.height()
        // Get the three image planes
        val planes = image.planes
        // YUV_420_888 uses 12 bits per pixel, so a 640x480 crop gives 460,800 bytes.
        val nv21 = ByteArray(width * height * ImageFormat.getBitsPerPixel(imageFormat) / 8)

        val rowStride = planes[0].rowStride
        var pos = 0
        var stride = 0
        // This scratch row is sized to the Y row stride so that it can hold one strided chroma
        // row.
        var out = ByteArray(rowStride)
        for (i in planes.indices) {
            when (i) {
                0 -> {
                    pos = 0
                    stride = 1
                }
                1 -> {
                    // U goes to the odd offsets and V to the even offsets after the Y block, and a
                    // stride of 2 interleaves them as VU.
                    pos = width * height + 1
                    stride = 2
                }
                2 -> {
                    pos = width * height
                    stride = 2
                }
            }

            val buffer = planes[i].buffer!!
            val rowStride = planes[i].rowStride
            val pixelStride = planes[i].pixelStride


            // We have to divide the width and height by two if it's not the Y plane.
            val shift = if (i == 0) 0 else 1
            val w = width shr shift
            val h = height shr shift
            // The read starts at the crop origin, and chroma coordinates are halved.
            buffer.position(rowStride * (imageRect.top shr shift) + pixelStride * (imageRect.left shr shift))
            for (row in 0 until h) {
                var length: Int
                // The bulk copy is possible only when both the source and the destination are
                // packed, which applies to the Y plane.
                if (pixelStride == 1 && stride == 1) {
                    length = w
                    buffer.get(nv21, pos, length)
                    pos += length;
                } else {
                    // The read stops at the last sample because a plane's final row may end there.
                    // For w=320 and pixelStride 2 this is 639 bytes.
                    length = (w - 1) * pixelStride + 1
                    buffer.get(out, 0, length)
                    for (col in 0 until w) {
                        nv21[pos] = out[col * pixelStride]
                        pos += stride
                    }
                }
                if (row < h - 1) {
                    // This skips the row padding. It is not done after the last row because the
                    // buffer may end there.
                    buffer.position(buffer.position() + rowStride - length)
                }
            }

        }
        return nv21
    }

    /**
     * The output is I420: Y, then the whole U plane, then the whole V plane. The returned array
     * backs the shared yuvI420 and is overwritten by the next call, and it may be longer than
     * requiredSize.
     */
    fun getBytes(
        imageProxy: ImageProxy,
        rotationDegrees: Int
    ): ByteArray {
        val imageFormat = imageProxy.format

        val planes = imageProxy.planes

        val requiredSize =
            imageProxy.width * imageProxy.height * 3 / 2
        yuvI420?.let {
            // The buffer only grows and never shrinks.
            if (it.capacity() < requiredSize) {
                yuvI420 = ByteBuffer.allocate(requiredSize)
            }
        } ?: run {
            yuvI420 = ByteBuffer.allocate(requiredSize)
        }
        yuvI420!!.position(0)
        // Add the full y buffer to the array. If rowStride > 1, some padding may be skipped.
        val buffer: ByteBuffer = planes[0].buffer
        val bytesPerRow: Int =
            imageProxy.width

        // This holds the bytes between Y rows. They are not read after the last row, since the
        // buffer may end there.
        val padding: ByteArray = ByteArray(planes[0].rowStride - bytesPerRow)

        val temp = ByteArray(bytesPerRow)
        for (i in 0..< imageProxy.height) {
            buffer.get(temp)
            yuvI420!!.put(temp)
            if (i < imageProxy.height - 1) {
                buffer.get(padding)
            }
        }

        // Add the u and v buffers. If pixelStride > 1, skip every pixelStride pixel.
        var i = 1
        while (i < 3) {
            val pixelStride = planes[i].pixelStride
            val rowStride = planes[i].rowStride
            val planeBuffer = planes[i].buffer

            var row = 0
            val uvColumns =
                imageProxy.width / 2
            val uvRows =
                imageProxy.height / 2
            while (row < uvRows) {
                var col = 0
                // The last row may be shorter than rowStride, so stop at its last sample.
                while (col < rowStride && (row != uvRows - 1
                            || (if (pixelStride == 1) col < uvColumns else pixelStride != 2 || col < imageProxy.width - 1))
                ) {
                    val value = planeBuffer.get()
                    if (pixelStride == 1) {
                        if (col < uvColumns) {
                            yuvI420!!.put(value)
                        }
                    } else if (pixelStride == 2) {
                        // With pixelStride 2 every other byte is kept, which gives width/2 samples
                        // per row.
                        if (col < imageProxy.width && col % 2 == 0) {
                            yuvI420!!.put(value)
                        }
                    }
                    col++
                }
                row++
            }
            i++
        }
        return yuvI420!!.array()
    }

    @SuppressLint
    fun rotateYUV420ToNV21(imageProxy: ImageProxy): ByteArray {
        // This throws if the proxy has no backing Image.
        val image = imageProxy.image!!
        val nv21 = ByteArray(image.width * image.height * 3 / 2)

        val yBuffer = image.planes[0].buffer
        val uBuffer = image.planes[1].buffer
        val vBuffer = image.planes[2].buffer
        var pos = 0

        val yRowStride = image.height
        var yPixelStride = image.planes[0].pixelStride
        // Y is read sequentially, so rows are assumed to have no padding. Source row r, column c
        // lands at index (height-1-r) + c*height, giving a rotated frame with rows of height
        // bytes.
        for (h in image.height - 1 downTo 0) {
            pos = h
            for (y in 0..<image.width) {
                nv21[pos] = yBuffer.get()
                pos += yRowStride
            }
        }

        val uvRowStride = image.width * image.height
        val uvPixelStride: Int
        uvPixelStride = image.planes[1].pixelStride
        val skipElements = uvPixelStride - 1
        // pos advances by image.height per chroma pair, matching the rotated row length of the Y
        // loop.
        for (h in image.height - 2 downTo 0 step 2) {
            pos = h + uvRowStride
            for (`x` in 0 until image.width step 2) {
                nv21[pos] = vBuffer.get()
                nv21[pos + 1] = uBuffer.get()
                for (skipElement in 1..skipElements) {
                    // The extra interleaved bytes are skipped when pixelStride > 1. The remaining
                    // checks stop at the buffer end after the last sample.
                    if (uBuffer.remaining() > 0) {
                        uBuffer.get()
                    }
                    if (vBuffer.remaining() > 0) {
                        vBuffer.get()
                    }
                }
                pos += yRowStride
            }
        }
        return nv21
    }

    fun yuv420888toNv12(image: ImageProxy): ByteArray {
        val imagePlanes = image.planes
        val planeY = imagePlanes[0]
        val planeU = imagePlanes[1]
        val planeV = imagePlanes[2]
        val bufferY = planeY.buffer
        val bufferU = planeU.buffer
        val bufferV = planeV.buffer
        bufferY.rewind()
        bufferU.rewind()
        bufferV.rewind()
        val ySize = bufferY.remaining()
        var position = 0
        // TODO optimize copy by using row stride?
        val nv12 = ByteArray(image.width * image.height + (image.width * image.height / 2))
        for (row in 0 until image.height) {
            bufferY[nv12, position, image.width]
            position += image.width
            // This jumps to the next row start, clamped to ySize because the last row may end
            // before a full stride.
            bufferY.position(min(ySize,
                bufferY.position() - image.width + planeY.rowStride))
        }
        val chromaHeight = image.height / 2
        val chromaWidth = image.width / 2
        val vRowStride = planeV.rowStride
        val uRowStride = planeU.rowStride
        val vPixelStride = planeV.pixelStride
        val uPixelStride = planeU.pixelStride

        // interleave the u and v frames, filling up the rest of the buffer
        val vLineBuffer = ByteArray(vRowStride)
        val uLineBuffer = ByteArray(uRowStride)
        for (row in 0 until chromaHeight) {
            // The read is clamped because the final chroma row may be shorter than its stride.
            bufferV[vLineBuffer, 0, min(vRowStride, bufferV.remaining())]
            bufferU[uLineBuffer, 0, min(uRowStride, bufferU.remaining())]
            var vLineBufferPosition = 0
            var uLineBufferPosition = 0
            for (col in 0 until chromaWidth) {
                nv12[position++] = uLineBuffer[uLineBufferPosition] // U
                nv12[position++] = vLineBuffer[vLineBufferPosition] // V
                vLineBufferPosition += vPixelStride
                uLineBufferPosition += uPixelStride
            }
        }
        return nv12
    }

    /**
     * This splits interleaved chroma into two planes. Even chroma bytes go to framesize and odd
     * ones to framesize*5/4. At 640x480 these are 307,200 and 384,000, and yv12buf must hold
     * framesize*3/2.
     */
    fun yuvchangecolor(yv12buf:ByteArray?, yuv420sp:ByteArray,width:Int,height:Int) {
        if (yv12buf == null) throw NullPointerException("buffer 'outputbuf' is null")
        val framesize = width * height
        // ---copy y data
        for (i in 0..<framesize) yv12buf[i] = yuv420sp[i]
        // ---de-interleave the chroma data into two planes
        for (i in 0..<framesize / 4) {
            yv12buf[framesize + i] = yuv420sp[i * 2 + framesize]
            yv12buf[framesize * 5 / 4 + i] = yuv420sp[framesize + i * 2 + 1]
        }
    }
}
