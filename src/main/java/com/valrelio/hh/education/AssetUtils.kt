/*
 * Holds two unrelated helpers: ARGB color interpolation for animations, and reading an asset file
 * as UTF-8 text.
 */
package com.valrelio.hh.education

import android.content.Context
import java.nio.charset.Charset

object AssetUtils {
    /**
     * 颜色值（Color Value）的平滑过渡
     * @param fraction 动画辅助参数，表示当前动画执行的比例系数
     * @param startValue 初始值
     * @param endValue 结束值
     */
    fun evaluate(fraction: Float, startValue: Any, endValue: Any): Any {
        // Each color is split into four 8-bit channels by shift and mask, and each channel moves
        // linearly by fraction. For fraction 0.5 from 0xFF000000 to 0xFFFFFFFF, alpha stays 255
        // and each other channel becomes 0 + (255 * 0.5).toInt() = 127, which gives 0xFF7F7F7F.
        val startInt = startValue as Int
        val startA = startInt shr 24 and 0xFF
        val startR = startInt shr 16 and 0xFF
        val startG = startInt shr 8 and 0xFF
        val startB = startInt and 0xFF

        val endInt = endValue as Int
        val endA = endInt shr 24 and 0xFF
        val endR = endInt shr 16 and 0xFF
        val endG = endInt shr 8 and 0xFF
        val endB = endInt and 0xFF

        return (startA + ((endA - startA) * fraction).toInt()) shl 24 or
                ((startR + ((endR - startR) * fraction).toInt()) shl 16) or
                ((startG + ((endG - startG) * fraction).toInt()) shl 8) or
                (startB + ((endB - startB) * fraction).toInt())
    }

    /**
     * 读取asset下的文件
     * @param context 上下文
     * @param fileName 文件名
     * @return String
     */
    fun readAssetFile(context: Context?, fileName: String): String {
        // Stays empty when context is null or when opening or reading fails, since the exception
        // is only printed.
        var body = ""
        try {
            val inputStream = context?.resources?.assets?.open(fileName)
            val buffer = ByteArray(inputStream?.available() ?: 0)

            inputStream?.read(buffer)
            //charset：如果需要将字节转化为字符，需要传入
            val charset = Charset.forName("UTF-8")
            body = String(buffer, charset)
            //关闭输入流
            inputStream?.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return body
    }
}
