package com.alberia.hs.utils

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.text.TextUtils
import android.util.Log

import com.alberia.hs.R
import com.jalroto.amsu_lib_ble2.util.AppToastUtil

object AppMarketUtil {
    /**
     * This app's own package id, used as the details target; the store package is passed
     * separately as marketPkg.
     */
    private var pageName = "com.alberia.hs"
    //已安装应用市场则跳转到详情页，否则提示
    private fun gotoMarket(context: Context,marketPageName:String){
        // Uses a store only if its exact package name is among the installed packages; otherwise
        // it only shows the toast and launches nothing.
        if (isAvilible(context, marketPageName)) {
            launchAppDetail(context, pageName, marketPageName)
        } else {
            val channelName = getChannelName(context)
            AppToastUtil.showShortToast(
                context,"很抱歉未检测到您下载【" + context.getString(R.string.app_name) + "】的应用市场("
                        + getMarketName(channelName) + ")")

        }
    }
    fun gotoMarket(context: Context){
        val channelName = getChannelName(context)
        Log.e("channel", "$channelName")
        // Unknown channels, and a null channel, map to "", which is then checked against installed
        // packages like any other name.
        val pkgName:String = getPackNameByChannel(channelName)
        gotoMarket(context,pkgName)
    }

    private fun getMarketName(channel: String?):String{
        return when(channel){
            "tencent"->{
                "应用宝"
            }
            "baidu"->{
                "百度应用市场"
            }
            "huawei"->{
                "华为应用商店"
            }
            else->{
                "tencent"
            }
        }
    }
    /**
     * Package ids of store apps, returned by getPackNameByChannel for the matching channel
     * strings.
     */
    interface MarketPageName {
        companion object {
            val tencent = "com.tencent.android.qqdownloader"
            val baidu = "com.baidu.appsearch"
            val xiaomi = "com.xiaomi.market"
            val huawei = "com.huawei.appmarket"
        }
    }

    private fun getPackNameByChannel(channel:String?):String{
        return when(channel){
            "tencent"->{
                MarketPageName.tencent
            }
            "huawei"->{
                MarketPageName.huawei
            }
            "baidu"->{
                MarketPageName.baidu
            }
            else->{
                ""
            }
        }
    }

    /**
     * 启动到应用商店app详情界面
     *
     * @param appPkg    目标App的包名
     * @param marketPkg 应用商店包名 ,如果为""则由系统弹出应用商店列表供用户选择,否则调转到目标市场的应用详情界面，某些应用商店可能会失败
     */
    private fun launchAppDetail(context: Context, appPkg: String?, marketPkg: String?) {
        // Any failure, such as no activity handling the market URI, is caught and only printed, so
        // callers never see an exception.
        try {
            // Without a target app id there is no details page to show, so the method returns
            // before building an intent.
            if (TextUtils.isEmpty(appPkg)){
                return
            }
            val uri = Uri.parse("market://details?id=$appPkg")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            if (!TextUtils.isEmpty(marketPkg) ){
                intent.setPackage(marketPkg)
            }
            // NEW_TASK allows the start from a non-Activity context, such as the application
            // context, where startActivity would otherwise fail.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun isAvilible(context: Context, packageName: String): Boolean {
        val packageManager = context.packageManager
        // Copies every installed package name into a list and scans it linearly; for example,
        // huawei counts as present only on an exact match of "com.huawei.appmarket".
        val pinfo = packageManager.getInstalledPackages(0)
        val packageNames = ArrayList<String>()
        if (pinfo != null) {
            for (i in pinfo.indices) {
                val pn = pinfo[i].packageName
                packageNames.add(pn)
            }
        }
        return packageNames.contains(packageName)
    }

    private fun getChannelName(context: Context?): String? {
        // A null context yields a null channel, which both mapping functions send to their else
        // branches.
        if (context == null) {
            return null
        }
        var channelName: String? = null
        try {
            val packageManager = context.packageManager
            if (packageManager != null) {
                val applicationInfo = packageManager.getApplicationInfo(context.packageName,
                    PackageManager.GET_META_DATA)
                if (applicationInfo != null) {
                    if (applicationInfo.metaData != null) {
                        // If the key is missing, get returns null and Kotlin's toString on null
                        // gives the string "null", so the channel falls to the else branches.
                        channelName = applicationInfo.metaData.get("UMENG_CHANNEL").toString()
                    }
                }
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return channelName
    }

}
