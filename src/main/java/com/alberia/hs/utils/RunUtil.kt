/*
 * Most helpers here depend only on their arguments. They format times and paces as text, reduce
 * integer or double series to averages, extremes and filtered lists, and downsample a series to a
 * fixed number of chart points. They also check connectivity, load an avatar image and
 * Base64-encode a file. Several helpers call each other. The pace formatters hand rounded seconds
 * to secondTime or secondTime3, and disposeChartData builds its output from mergeData. The only
 * object state is the private mm and hour fields, which nothing here reassigns, so no call order
 * is needed.
 */
package com.alberia.hs.utils

import android.content.Context
import android.graphics.Paint
import android.net.ConnectivityManager
import android.text.TextUtils
import android.util.Base64
import android.widget.ImageView
import com.amap.api.maps.model.LatLng
import com.alberia.hs.R
import com.bumptech.glide.Glide
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs

object RunUtil {

    fun splitFilePath(path: String?): String? {
        var newPath = path
        if (!TextUtils.isEmpty(newPath)) {
            if (newPath!!.contains("/")) {
                // The fixed cut of 7 or 8 characters assumes the scheme sits at the start of the
                // string, since contains() matches it anywhere.
                if (newPath.contains("http://")) newPath = newPath.substring(7, newPath.length)
                if (newPath!!.contains("https://")) newPath = newPath.substring(8, newPath.length)
                return newPath.substring(newPath.indexOf("/") + 1, newPath.length)
            }
        }
        return newPath
    }

    // 判断网络是否连接
    fun isNetworkConnected(context: Context?): Boolean {
        val cm =
            context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val ni = cm.activeNetworkInfo
        return (ni != null && ni.isConnectedOrConnecting)
    }


    /**
     * 格式化时间
     */
    fun getFormatTime(time: Long, formatStr: String): String {
        // A new SimpleDateFormat is built on each call, so no formatter is shared between threads.
        // Locale.CHINA fixes locale-dependent text such as month and weekday names.
        val format = SimpleDateFormat(formatStr, Locale.CHINA)
        return format.format(Date(time))
    }

    /**
     * 格式化指定小数位
     */
    fun formatNumber(x: Float, z: Int): String {
        // Builds a pattern such as "%.2f" from z, so x = 3.14159 with z = 2 gives "3.14".
        // String.format uses the default locale, so the decimal separator can vary.
        val format = "%." + z + "f"
        return String.format(format, x)
    }

    /**
     * 格式化指定秒数
     */
    fun formatMiss(miss: Int): String {
        var hh = ""
        var mm = ""
        var ss = ""
        val hour = miss / 3600
        hh = if (hour > 9) {
            hour.toString()
        } else {
            "0$hour"
        }
        val time = miss % 3600
        val minute = time / 60
        mm = if (minute > 9) {
            minute.toString()
        } else {
            "0$minute"
        }
        val second = time % 60
        ss = if (second > 9) {
            second.toString()
        } else {
            "0$second"
        }
        return "$hh:$mm:$ss"
    }


    /**
     * Picks a relative-time label from the time elapsed since date. Below a minute it shows
     * seconds, below an hour minutes, below a day hours. Between one and two days it shows the
     * fixed time_label_7, below 30 days days, below 48 weeks months, and beyond that years. Each
     * count is clamped to at least 1. A future date gives a negative delta and so shows 1 plus
     * time_label_1. A delta of 340 days falls past 48 weeks: toYears gives 0, which is clamped to
     * "1" plus time_label_6.
     */
    fun format(context: Context, date: Date): String {
        val time_label_1 = context.getString(R.string.time_label_1)
        val time_label_2 = context.getString(R.string.time_label_2)
        val time_label_3 = context.getString(R.string.time_label_3)
        val time_label_4 = context.getString(R.string.time_label_4)
        val time_label_5 = context.getString(R.string.time_label_5)
        val time_label_6 = context.getString(R.string.time_label_6)

        // Measured against the current clock on each call, so the same date yields different
        // labels over time.
        val delta: Long = Date().getTime() - date.getTime()
        if (delta < 1 * ONE_MINUTE) {
            val seconds: Long = toSeconds(delta)
            return (if (seconds <= 0) 1 else seconds).toString() + time_label_1
        }
        if (delta < 60 * ONE_MINUTE) {
            val minutes: Long = toMinutes(delta)
            return (if (minutes <= 0) 1 else minutes).toString() + time_label_2
        }
        if (delta < 24 * ONE_HOUR) {
            val hours: Long = toHours(delta)
            return (if (hours <= 0) 1 else hours).toString() + time_label_3
        }
        if (delta < 48 * ONE_HOUR) {
            return context.getString(R.string.time_label_7)
        }
        if (delta < 30 * ONE_DAY) {
            val days: Long = toDays(delta)
            return (if (days <= 0) 1 else days).toString() + time_label_4
        }
        // 12 * 4 weeks is 336 days, so months are counted as days / 30 only up to that point.
        if (delta < 12 * 4 * ONE_WEEK) {
            val months: Long = toMonths(delta)
            return (if (months <= 0) 1 else months).toString() + time_label_5
        } else {
            val years: Long = toYears(delta)
            return (if (years <= 0) 1 else years).toString() + time_label_6
        }
    }

    /**
     * Each converter truncates toward zero and builds on the previous one. Months are days / 30
     * and years are days / 365, so these are approximate calendar units.
     */
    private fun toSeconds(date: Long): Long {
        return date / 1000L
    }

    private fun toMinutes(date: Long): Long {
        return toSeconds(date) / 60L
    }

    private fun toHours(date: Long): Long {
        return toMinutes(date) / 60L
    }

    private fun toDays(date: Long): Long {
        return toHours(date) / 24L
    }

    private fun toMonths(date: Long): Long {
        return toDays(date) / 30L
    }

    private fun toYears(date: Long): Long {
        return toDays(date) / 365L
    }

    /**
     * Millisecond constants used only by format. ONE_WEEK is seven days.
     */
    private const val ONE_DAY = 86400000L
    private const val ONE_HOUR = 3600000L
    private const val ONE_MINUTE = 60000L
    private const val ONE_WEEK = 604800000L

    /**
     * These hold the same values as ONE_MINUTE and ONE_HOUR and are exposed only through getMm and
     * getHour.
     */
    private var mm = 60 * 1000L
    private var hour = 60 * 60 * 1000L

    fun getMm(): Long {
        return mm
    }

    fun getHour(): Long {
        return hour
    }

    /**
     * 计算速度
     */
    fun getSpeed(speed: Float): String {
        val secondTime: String =
            if (speed > 0) {
                var saveDec = 1000 / speed
                if (saveDec > 1800) {
                    saveDec = 1800F
                }
                secondTime((Math.round(saveDec)).toInt())
            } else {
                "≥30'00''"
            }

        return secondTime
    }

    /**
     * 计算速度
     */
    fun getSpeed(speed: Double): String {
        val secondTime: String =
            if (speed > 0) {
                var saveDec = 1000 / speed
                if (saveDec > 1800) {
                    saveDec = 1800.0
                }
                secondTime((Math.round(saveDec)).toInt())
            } else {
                "≥30'00''"
            }

        return secondTime
    }

    /**
     * Integer mean that truncates, so [1, 2] gives 1. Returning 0 whenever the sum is not positive
     * also covers an empty list, avoiding a division by zero.
     */
    fun calculateSpeed(list: List<Int>): Int {
        var s = list.sum()
        return if (s > 0) {
            val length = list.size
            s / length
        } else {
            0
        }
    }

    /**
     * 秒转换成分钟，秒
     * second 秒
     */
    fun secondTime(second: Int): String {
        if (second > 0) {
            val mm = second / 60
            val ss = second % 60

            val ssResult = if (ss == 0) 0 else ss

            return if (ssResult < 10 && mm < 30) {
                "$mm'0$ssResult''"
            } else {
                if (mm >= 30) {
                    "≥30'00''"
                } else {
                    "$mm'$ssResult''"
                }
            }
        } else {
            return "≥30'00''"
        }
    }


    /**
     * toInt truncates toward zero, so 3.9 becomes 3 and -2.7 becomes -2.
     */
    fun doubleListToInt(listDouble: List<Double>): ArrayList<Int> {
        val listInit = ArrayList<Int>()
        for (speedDouble in listDouble) {
            listInit.add(speedDouble.toInt())
        }
        return listInit
    }


    /**
     * Reduces the list to 15 averaged buckets. Fourteen buckets hold intervals entries each, and
     * the last bucket takes everything left over. Because stepNumber / 15 is integer division,
     * intervals is already rounded down before ceil. With 100 entries, intervals is 6: the buckets
     * cover indices 0–5 through 78–83, and the final bucket averages the 16 entries from 84 to 99.
     * It expects at least 15 entries so that intervals and residue are non-zero.
     */
    fun calculateSpeed(aeListInt: ArrayList<Int>): ArrayList<Int> {
        val listInit = ArrayList<Int>()

        val stepNumber = aeListInt.size
        val intervals = Math.ceil((stepNumber / 15).toDouble()).toInt()

        var startNumber = 0
        var endNumber = 0
        for (i in 1 until 15) {
            endNumber = intervals * i
            var value = 0
            for (j in startNumber until endNumber)
                value += aeListInt[j]

            listInit.add(value / intervals)
            startNumber = endNumber
        }

        var lastNumber = 0
        val residue = stepNumber - startNumber
        for (i in startNumber until stepNumber) {
            lastNumber += aeListInt[i]
        }
        listInit.add(lastNumber / residue)
        return listInit
    }


    /**
     * 计算平均值
     */
    fun calculateAverageValue(list: List<Int>): Int {
        var s = list.sum()
        return if (s > 0) {
            val length = list.size
            s / length
        } else {
            0
        }
    }


    /**
     * 计算平均值
     */
    fun calculateAverageValue_2(list: List<Double>): Double {
        var s = list.sum()
        return if (s > 0) {
            val length = list.size
            s / length
        } else {
            0.0
        }
    }

    /**
     * 计算真实数据平均值
     */
    fun calculateRealityAverageValue(list: List<Double>): Double {
        var s = list.sum()
        return if (s > 0) {
            var length = 0
            for (xoySize in list) {
                if (xoySize > 0) {
                    ++length
                }
            }
            if (length > 0) {
                s / length
            } else {
                0.0
            }
        } else {
            0.0
        }
    }

    /**
     * 取最大值
     */
    fun calculateMaxValue(list: List<Int>): Int {
        var max = 0
        if (list.isNotEmpty()) {
            for (i in list) {
                if (i > max) {
                    max = i
                }
            }
        }
        return max
    }

    /**
     * 取最大值
     */
    fun calculateMaxValue_2(list: List<Double>): Double {
        var max = 0.0
        if (list.isNotEmpty()) {
            for (i in list) {
                if (i > max) {
                    max = i
                }
            }
        }
        return max
    }
    /**
     * Unlike calculateMaxValue, this returns the true maximum even when every value is negative.
     * It returns 0 only for an empty list.
     */
    fun getMaxValue(list: ArrayList<Int>): Int {
        var max = 0
        if (list.isNotEmpty()) {
            max = list.max() ?: list[0]
        }
        return max
    }

    /**
     * 取最小值 首次记录最小值
     */
    fun calculateMinValue(list: List<Int>): Int {
        var min = 9999
        // 首次记录最小值
        if (list.isNotEmpty()) {
            for (i in list) {
                if (i < min && i != 0) {
                    min = i
                }
            }
        }

        return if (min == 9999) 0 else min
    }

    /**
     * Keeps values between -1 and three times the truncated integer mean. When a 0 or -1 arrives,
     * it first removes the previous kept value if that value is positive, then keeps the 0 or -1
     * itself. For example, with [10, 12, 0, 11], the limit is (33 / 4) * 3 = 24. The 12 is removed
     * when the 0 arrives, giving [10, 0, 11].
     */
    fun disposeData(list: ArrayList<Int>): ArrayList<Int> {

        var average = calculateAverageValue(list)
        average = (average * 3)


        val listData = ArrayList<Int>()
        var value: Int
        var before: Int
        for (i in list.indices) {
            value = list[i]
            if (value == 0 || value == -1) {
                before = listData.size - 1
                if (before >= 0 && listData[before] > 0) {
                    // 当前为0或-1时删除上一个正值
                    listData.removeAt(before)
                }
            }
            // Values below -1, or above the limit, are skipped after the removal step has already
            // run.
            if (-1 > value || average < value) {
                continue
            }
            listData.add(value)
        }
        return listData
    }

    /**
     * 将图片转换为base64字符串
     *
     * @param file 图片
     * @return base64字符串
     */
    fun fileToBase64(file: File): String? {
        var base64: String? = null
        var inn: InputStream? = null
        if (file.exists()) {
            try {
                inn = FileInputStream(file)
                // The buffer is sized by available() and filled with a single read. Only the read
                // count of bytes is encoded.
                val bytes = ByteArray(inn.available())
                val read = inn.read(bytes)
                // Android's Base64.DEFAULT flag wraps the output with line breaks.
                base64 = Base64.encodeToString(
                    bytes, 0, read,
                    Base64.DEFAULT
                )
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                try {
                    inn?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
        return base64
    }

    /**
     * 计算平均心率
     */
    fun calculateAverageHeart(heartRateDates: List<Int>): Int {
        var recordHeart = 0
        val s = heartRateDates.sum()
        val length = heartRateDates.size
        if (length > 0) {
            recordHeart = s / length
        }
        return recordHeart
    }

    /**
     * 计算平均心率
     */
    fun calculateAverageHeart(heartRateDates: IntArray): Int {
        var recordHeart = 0
        val s = heartRateDates.sum()
        val length = heartRateDates.size
        if (length > 0) {
            recordHeart = s / length
        }
        return recordHeart
    }

    /**
     * 找出最大心率和最小心率
     */
    fun calculateHeart(heartRateDates: List<Int>): IntArray {
        var max = 0
        var min = 999
        if (heartRateDates.isNotEmpty()) {
            for (i in heartRateDates) {
                if (i > max) {
                    max = i
                }
                if (i != 0 && i < min) {
                    min = i
                }
            }
        }
        //最小心率如果没有则为 0
        return intArrayOf(max, if (min == 999) 0 else min)
    }

    /**
     * 计算平均步幅
     */
    fun calculateAverageStride(strideDates: List<Int>): Int {
        var recordStride = 0
        val s = strideDates.sum()
        val length = strideDates.size
        if (length > 0) {
            recordStride = s / length
        }
        return recordStride
    }

    /**
     * 毫秒转时:分:秒
     */
    fun getSportsTime(time: Long): String {
        var formatTime = "00:00"
        val seconds = time / 1000
        val minutesDenominator: Long = 60
        //一小时的秒数
        val hoursDenominator: Long = 60 * minutesDenominator
        //一天的秒数
        val daysDenominator: Long = 24 * hoursDenominator
        // 秒
        if (seconds == 0L) {
            // With zero seconds this yields "00:0", not the "00:00" default.
            formatTime = "00:$seconds"
        } else if (1 <= seconds && minutesDenominator - 1 >= seconds) {
            formatTime = "00:$seconds"
        } else if (minutesDenominator <= seconds && hoursDenominator - 1 >= seconds) {
            // 秒转换成分钟
            val minute = seconds / minutesDenominator
            formatTime = "$minute:" + (seconds - minutesDenominator * minute)
        } else if (hoursDenominator <= seconds && daysDenominator - 1 >= seconds) {
            // 计算时、分、秒
            var remainder = seconds % hoursDenominator
            val hour = seconds / hoursDenominator
            val minute = remainder / minutesDenominator
            remainder %= minutesDenominator
            formatTime = "$hour:$minute:$remainder"
        }
        return formatTime
    }


    /**
     * 秒转换分钟
     */
    fun calculateTime(staytime: Long): Float {
        var result = 0f
        var time = staytime / 1000
        if (time >= 60) {
            result = (time / 60).toFloat()
        }
        val remainder = time % 60
        if (remainder > 30) result += 0.5f
        return result
    }

    /**
     * 根据心率差过滤异常数据
     */
    fun filtrationHeartRateDate(list: List<Int>, averageHeart: Int): List<Int> {
        val filtrationList = ArrayList<Int>()
        var a = 0 //前一个对比数
        // 心率允许最大浮动值
        val interval = 40
        //数据：大于一个数(小于减去一个数) 以上数据都为异常数据
        for (i in list.indices) {
            // 第一条数据只记录对比数
            if (a != 0) {
                val poor = abs(list[i] - a)
                //前后两个数据之差不超过40，则判断数据正确
                if (poor > interval) {
                    if (abs(list[i] - averageHeart) < abs(a - averageHeart)) {
                        filtrationList.add(a)
                    } else {
                        if (filtrationList.isNotEmpty()) {
                            filtrationList.removeAt(filtrationList.size - 1)
                        }
                    }
                } else {
                    filtrationList.add(list[i])
                }
            }
            // Once the result list empties, the raw current value becomes the new comparison base.
            a = if (filtrationList.isNotEmpty()) {
                filtrationList[filtrationList.size - 1]
            } else {
                list[i]
            }
        }
        return filtrationList
    }

    /**
     * 过滤 0
     */
    fun filtrationZero(list: List<Int>): List<Int> {
        val filtrationList = ArrayList<Int>()
        for (i in list) {
            if (i > 0) {
                filtrationList.add(i)
            }
        }
        return filtrationList
    }

    /**
     * 过滤 < 0
     */
    fun filtrationMinus(list: List<Int>): ArrayList<Int> {
        val filtrationList = ArrayList<Int>()
        for (i in list) {
            if (i >= 0) {
                filtrationList.add(i)
            }
        }
        return filtrationList
    }

    /**
     * 检查ECG数据是否全部不大于0
     */
    fun checkEcgData(list: ArrayList<Int>): Boolean {
        var bigFlag = true
        for (i in list) {
            if (i > 0) {
                bigFlag = false
                break
            }
        }
        return bigFlag
    }

    /**
     * 根据坐标轴处理数据
     */
    fun disposeChartData(list: ArrayList<Int>): ArrayList<Int> {
        val mAxis = 30
        val count = list.size
        //折线数据
        val valueArrayList = ArrayList<Int>()

        if (count > mAxis) {

            val redundancy = count % mAxis
            val unit = (count / mAxis).toFloat()
            var unitEvenly = (unit + 1).toInt()

            var index = mAxis
            if (redundancy > 0) {
                index = redundancy * unitEvenly
            } else if (redundancy == 0) {
                index = count
                unitEvenly = (unit + 0).toInt()
            }

            // 整数
            valueArrayList.addAll(mergeData(0, index, list, unitEvenly))

            // 有余数情况
            if (redundancy > 0) {
                valueArrayList.addAll(
                    mergeData(
                        index,
                        count,
                        list,
                        unitEvenly - 1
                    )
                )
            }
        } else {
            valueArrayList.addAll(list)
        }

        return valueArrayList
    }

    /**
     * 逆转数据
     */
    fun disposeReversionChartData(list: ArrayList<Int>): ArrayList<Int> {
        //折线数据
        val valueArrayList = ArrayList<Int>()
        for (j in list) {
            valueArrayList.add((1800 - j))
        }
        return valueArrayList
    }

    /**
     * 合并数据 总数 画线数据 总共多少线
     */
    private fun mergeData(
        index: Int,
        count: Int,
        list: List<Int>,
        unitEvenly: Int
    ): ArrayList<Int> {

        /*
            index 开始值 count 结束值
            0, 40
            40 45
         */
        val valueArrayList = ArrayList<Int>()
        var number: Int
        var j = index
        var i = index
        while (j < count) {

            i += unitEvenly
            number = 0
            while (j < i) {
                // 安全起见
                if (j < list.size) {
                    number += list[j]
                }
                j++
            }
            var value = number / unitEvenly
            if (value < 0) {
                value = 0
            }

            valueArrayList.add(value)
        }
        return valueArrayList
    }

    /**
     * Paint.ascent() is negative and descent() is positive, so the sum is usually negative. For
     * example, an ascent of -28 and a descent of 7 give -21.
     */
    fun getFontHeight1(paint: Paint): Float {
        return paint.ascent() + paint.descent()
    }

    /**
     * Builds text by decimal length for values of one to five digits; any longer input returns an
     * empty string. Each level writes the leading digit through GetCH plus a unit label, then
     * recurses on the remainder. A remainder of 0 adds nothing, because GetCH(0) is empty. A
     * two-digit value starting with 1 writes only num_label_10. For example, 1050 produces the
     * digit for 1, then num_label_12, then num_label_14 (because 50 has fewer than 3 digits), then
     * the result of ToCH(50).
     */
    fun ToCH(context: Context, intInput: Int): String {
        var ChineseNum_1 = ""
        val inputStr = intInput.toString()
        if (inputStr.length == 1) {
            ChineseNum_1 = ChineseNum_1 + GetCH(context, intInput)
        } else if (inputStr.length == 2) {
            val sInput = inputStr.substring(0, 1) //十位
            if (sInput == "1") {
                ChineseNum_1 =
                    ChineseNum_1 + context.getString(R.string.num_label_10)
            } else {
                ChineseNum_1 =
                    ChineseNum_1 + GetCH(
                        context,
                        intInput / 10
                    ) + context.getString(R.string.num_label_10)
            }
            ChineseNum_1 = ChineseNum_1 + ToCH(context, intInput % 10)
        } else if (inputStr.length == 3) {
            ChineseNum_1 =
                ChineseNum_1 + GetCH(
                    context,
                    intInput / 100
                ) + context.getString(R.string.num_label_11)
            // num_label_14 is inserted only when a non-zero remainder is shorter than the place
            // below. For example, 105 triggers it, but 115 does not.
            if (intInput % 100 != 0 && (intInput % 100).toString().length < 2) {
                ChineseNum_1 =
                    ChineseNum_1 + context.getString(R.string.num_label_14)
            }
            ChineseNum_1 = ChineseNum_1 + ToCH(context, intInput % 100)
        } else if (inputStr.length == 4) {
            ChineseNum_1 =
                ChineseNum_1 + GetCH(
                    context,
                    intInput / 1000
                ) + context.getString(R.string.num_label_12)
            if (intInput % 1000 != 0 && (intInput % 1000).toString().length < 3) {
                ChineseNum_1 =
                    ChineseNum_1 + context.getString(R.string.num_label_14)
            }
            ChineseNum_1 = ChineseNum_1 + ToCH(context, intInput % 1000)
        } else if (inputStr.length == 5) {
            ChineseNum_1 =
                ChineseNum_1 + GetCH(
                    context,
                    intInput / 10000
                ) + context.getString(R.string.num_label_13)
            if (intInput % 10000 != 0 && (intInput % 10000).toString().length < 4) {
                ChineseNum_1 =
                    ChineseNum_1 + context.getString(R.string.num_label_14)
            }
            ChineseNum_1 = ChineseNum_1 + ToCH(context, intInput % 10000)
        }
        return ChineseNum_1
    }

    //输入数字
    private fun GetCH(context: Context, input: Int): String {
        var s = ""
        when (input) {
            1 -> {
                s = context.getString(R.string.num_label_1)
            }
            2 -> {
                s = context.getString(R.string.num_label_2)
            }
            3 -> {
                s = context.getString(R.string.num_label_3)
            }
            4 -> {
                s = context.getString(R.string.num_label_4)
            }
            5 -> {
                s = context.getString(R.string.num_label_5)
            }
            6 -> {
                s = context.getString(R.string.num_label_6)
            }
            7 -> {
                s = context.getString(R.string.num_label_7)
            }
            8 -> {
                s = context.getString(R.string.num_label_8)
            }
            9 -> {
                s = context.getString(R.string.num_label_9)
            }
        }
        return s

    }

    /**
     * 过滤经纬度
     */
    fun filtration(list: List<LatLng>): List<LatLng> {
        val filtrationList = ArrayList<LatLng>()
        for (i in list) {
            if (i.longitude != 0.0 && i.latitude != 0.0) {
                filtrationList.add(i)
            }
        }
        return filtrationList
    }

    /**
     * 格式化时间
     */
    fun getSplitTime(time: Double): String {
        var resultTime = "0'00''"
        // 删除零数据
        if (time > 0) {
            // 分钟数
            val denominator = 60.toDouble()
            if (time >= denominator) {

                // 百米时间超过一分钟
                val minute = (time / denominator).toInt()
                val remainder = (time - denominator * minute).toInt()

                resultTime = "$minute'"

                if (remainder < 10) {
                    resultTime += "0"
                }
                resultTime += "$remainder''"

            } else {
                val substring = time.toInt().toString()
                resultTime = "00'$substring''"
            }
        }

        return resultTime
    }

    /**
     * 转秒数
     */
    fun getSplitTime(time: String): Int {
        var timeResult = 0

        if (time.contains("'") && time.contains("''")) {

            val result = time.substring(0, time.indexOf("'"))
            timeResult += (result.toInt() * 60)
            val resultSS = time.substring(time.indexOf("'") + 1, time.indexOf("''"))
            timeResult += resultSS.toInt()
        }
        return timeResult
    }

    /**
     * 计算心率恢复
     */
    fun calculateHeartRateRecovery(context: Context, heartList: ArrayList<Int>): String {
        val heartRateRecovery: String
        heartRateRecovery = if (heartList.size in 16..30) {
            val first = heartList[0]
            val end = heartList[15]
            if (first - end < 12) {
                context.getString(R.string.hrv_value_1)
            } else {
                ""
            }
        } else {
            if (heartList.size >= 31) {
                val first = heartList[0]
                val end = heartList[30]

                if (first - end < 22) {
                    context.getString(R.string.hrv_value_1)
                } else if (first - end > 60) {
                    context.getString(R.string.hrv_value_2)
                } else {
                    context.getString(R.string.hrv_value_3)
                }
            } else {
                ""
            }
        }
        return heartRateRecovery
    }

    /**
     * Glide loads the path asynchronously into the view. A null or empty path sets the bundled
     * placeholder drawable immediately instead.
     */
    fun displayImage(context: Context, path: String?, imageView: ImageView) {
        if (!TextUtils.isEmpty(path)) Glide.with(context).load(path).into(imageView)
        else imageView.setImageResource(R.drawable.denglu_touxiang)
    }


    /**
     * 计算速度
     */
    fun calculateSpeed2(list: List<Int>): Int {
        var s = list.sum()
        return if (s > 0) {
            val length = list.size
            s / length
        } else {
            0
        }
    }

    /**
     * 计算速度
     */
    fun getSpeed2(speed: Float): String {
        val secondTime: String =
            if (speed > 0) {
                val saveDec = 1000 / speed
                if (saveDec > 1800) "30'00''"
                else secondTime3((Math.round(saveDec)).toInt())
            } else "30'00''"
        return secondTime
    }

    /**
     * 秒转换成分钟，秒
     * second 秒
     */
    fun secondTime3(second: Int): String {
        if (second > 0) {
            val mm = second / 60
            val ss = second % 60

            val ssResult = if (ss == 0) 0 else ss

            return if (ssResult < 10 && mm < 30) "$mm'0$ssResult''"
            else {
                if (mm >= 30) {
                    "30'00''"
                } else {
                    "$mm'$ssResult''"
                }
            }
        } else return "30'00''"
    }

    /**
     * 格式化时间
     */
    fun getSplitTime2(time: Int): String {
        var resultTime = "0'00''"
        // 删除零数据
        if (time > 0) {
            // 分钟数
            val denominator = 60
            if (time >= denominator) {

                // 百米时间超过一分钟
                val minute = time / denominator
                val remainder = time - denominator * minute

                resultTime = "$minute'"

                if (remainder < 10) {
                    resultTime += "0"
                }
                resultTime += "$remainder''"

            } else {
                resultTime = "00'$time''"
            }
        }

        return resultTime
    }
}
