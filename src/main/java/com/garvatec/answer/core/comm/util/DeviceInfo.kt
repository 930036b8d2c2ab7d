/*
 * Collects device, SIM and network facts from Android system services for the rest of the core
 * module. Telephony reads go through one lazily cached TelephonyManager. The IMSI, IMEI and device
 * id are kept in fields, so once a non-blank value has been read, later calls skip the system
 * service. The IMSI and IMEI readers try a public TelephonyManager getter, then two reflective
 * lookups for a given SIM slot, and log the collected failures only when all of them come up
 * blank. Network, MAC and operator lookups catch their own errors and log through Logger instead
 * of throwing.
 */
package com.garvatec.answer.core.comm.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.WindowManager
import java.net.InetAddress
import java.net.NetworkInterface

object DeviceInfo {
    
    /**
     * Cached IMSI; a blank value means getImsi reads the slots again on its next call.
     */
    private var imsi: String = ""
    /**
     * Filled on first use by getTelephonyManager and reused for the life of the process.
     */
    private var telephonyManager: TelephonyManager? = null
    /**
     * Cached IMEI; null or blank makes getImei read again.
     */
    private var imei: String? = null
    /**
     * Cached device id; an empty value makes getDeviceId query the system service again.
     */
    private var deviceId = ""
    /**
     * Compared against NetworkInfo.type.
     */
    private const val WIFI_TYPE = ConnectivityManager.TYPE_WIFI
    private const val MOBILE_TYPE = 2
    private const val ETHERNET_TYPE = 3
    private const val BLUETOOTH_TYPE = 4


    /**
     * True only when a non-null context yields an active network that reports connected; a null
     * context or any thrown error gives false.
     */
    fun isNetworkConnected(context: Context?): Boolean {
        if (context != null) {
            try {
                val connectivityManager = context.getSystemService(
                    Context.CONNECTIVITY_SERVICE
                ) as ConnectivityManager
                if (connectivityManager != null) {
                    val networkInfo = connectivityManager.activeNetworkInfo
                    if (networkInfo != null && networkInfo.isConnected) {
                        return true
                    }
                }
            } catch (e: Throwable) {
                Logger.printThrowable(e)
            }
        }
        return false
    }


    /**
     * True only when the active network is connected and its type equals WIFI_TYPE; if reading the
     * state throws, the error is logged and true is returned.
     */
    fun isWifiConnected(context: Context): Boolean {
        try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkInfo = connectivityManager.activeNetworkInfo
            if (networkInfo != null && networkInfo.isConnected && networkInfo.type == WIFI_TYPE) {
                return true
            }
        } catch (t: Throwable) {
            Logger.logErrorWithThrowable("<工具>获取网络状态异常", t)
            return true
        }
        return false
    }

    fun isExternalStorageMounted(): Boolean {
        return Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
    }

    fun getAndroidId(context: Context): String {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }

    fun getDeviceId(context: Context): String {
        // While the trimmed result is still empty, each call queries the telephony service again.
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = StringTrimmer.trim(getTelephonyManager(context).deviceId)
        }
        return deviceId
    }

    /**
     * Slot index 0 is read first, and slot index 1 only when that read is blank; a non-blank
     * result is kept for later calls.
     */
    fun getImsi(context: Context): String {
        if (imsi.isBlank()) {
            imsi = readImsi(context,0) // 单sim卡
            if (imsi.isBlank()) {
                imsi = readImsi(context,1)// 双sim卡
            }
        }
        return imsi
    }

    /**
     * Runs up to three strategies in order and stops at the first non-blank IMSI: the public
     * subscriberId, which ignores type, then a reflective per-slot getter, then a reflective
     * per-slot TelephonyManager. Each caught exception is appended to sb, so if the final value is
     * blank one error line lists them all and an empty string is returned.
     */
    fun readImsi(context: Context,type:Int):String{
        var   imsi = ""
        val sb = StringBuilder()
        for (i in 0..2) {
            try {
                when (i) {
                    0 -> {
                        imsi = getTelephonyManager(context).subscriberId
                    }
                    1 -> {
                        var method = getTelephonyManager(context).javaClass.getDeclaredMethod("getSubscriberIdGemini", Int::class.javaPrimitiveType)
                        method.isAccessible = true
                        imsi = method.invoke(getTelephonyManager(context), type) as String
                    }
                    2 -> {
                        val getDefault = getTelephonyManager(context).javaClass.getDeclaredMethod("getDefault", Int::class.javaPrimitiveType)
                        getDefault.isAccessible = true
                        val slotTelephonyManager = getDefault.invoke(getTelephonyManager(context), type) as TelephonyManager
                        imsi = slotTelephonyManager.subscriberId
                    }
                }
                if (imsi.isNotBlank()) {
                    break
                }
            } catch (t: Throwable) {
                sb.append("\t${t.javaClass.name}->${t.message}")
            }
        }
        if(imsi.isBlank()){
            Logger.logError("<工具>获取IMSI[${type}]失败:$sb")
            imsi = ""
        }
        return imsi
    }


    /**
     * Same slot-0-then-slot-1 order as getImsi; a blank cached value triggers a fresh read on the
     * next call.
     */
    fun getImei(context: Context): String {
        if (imei.isNullOrBlank()) {
            imei = readImei(context,0) // 单sim卡
            if (imei.isNullOrBlank()) {
                imei = readImei(context,1)// 双sim卡
            }
        }
        return StringTrimmer.trim(imei)
    }

    //获取IMEI,多传入一个int型index
    private fun readImei(context: Context,type:Int):String{
        // Mirrors readImsi: strategy 0 reuses the cached getDeviceId, while the other two pass
        // type as the slot index through reflection; failures collect in sb and are logged only
        // when the result stays blank.
        var   imei = ""
        val sb = StringBuilder()
        for (i in 0..2) {
            try {
                when (i) {
                    0-> imei = getDeviceId(context)
                    1 -> {
                        var methodID = getTelephonyManager(context).javaClass.getDeclaredMethod("getDeviceIdGemini", Int::class.javaPrimitiveType)
                        methodID.isAccessible = true
                        imei = methodID.invoke(getTelephonyManager(context), type) as String
                    }
                    2 -> {
                        val getDefault = getTelephonyManager(context).javaClass.getDeclaredMethod("getDefault", Int::class.javaPrimitiveType)
                        getDefault.isAccessible = true
                        val slotTelephonyManager = getDefault.invoke(getTelephonyManager(context), type) as TelephonyManager
                        imei = slotTelephonyManager.deviceId
                    }
                }
                if (imei.isNotBlank()) {
                    break
                }
            } catch (t: Throwable) {
                sb.append("\t${t.javaClass.name}->${t.message}")
            }
        }
        if(imei.isBlank()){
            Logger.logError("<工具>获取IMEI[${type}]失败:$sb")
            imei = ""
        }
        return imei
    }

    /**
     * Prefers the SIM operator code. When it is empty and the configuration has an MCC, one is
     * built as the MCC plus a two-digit MNC, so mcc 460 and mnc 1 give "46001". A null operator
     * with no MCC makes the !! throw, and that, like any other error, is logged and turned into an
     * empty string.
     */
    fun getOperator(context: Context): String {
        return try {
            var operator: String? = getTelephonyManager(context).simOperator
            if (TextUtils.isEmpty(operator)) {
                val config = context.resources.configuration
                if (config.mcc > 0) {
                    operator = String.format("%d%02d", config.mcc ,config.mnc)
                }
            }
            operator!!
        } catch (t: Throwable) {
            Logger.logErrorWithThrowable("<工具>获取运营商失败.", t)
            ""
        }
    }

    fun getOsVersion(): String = StringTrimmer.trim(Build.VERSION.RELEASE)

    fun getBrand(): String = StringTrimmer.trim(Build.BRAND)

    fun getModel(): String = StringTrimmer.trim(Build.MODEL)

    fun getManufacturer(): String = StringTrimmer.trim(Build.MANUFACTURER)

    /**
     * 获取屏幕宽高
     */
    fun getScreenSize(context: Context): IntArray {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val dm = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(dm)
        // Returned as [width, height] in pixels from the default display's metrics.
        return intArrayOf(dm.widthPixels, dm.heightPixels)
    }

    /**
     * 获取MAC地址
     */
    fun getMacAddress(context: Context): String {
        var result: String? = null
        try {
            // Picks the source by API level: 24 and up read the interface behind the first
            // non-loopback IPv4 address, exactly 23 reads the wlan0 sysfs file, and lower levels
            // ask WifiManager. Anything thrown here leaves result null before trimming.
            result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                getMacFromInterface()
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
                readWlan0Mac()
            } else {
                getWifiMacAddress(context)
            }
        } catch (e:Throwable) {
            Logger.logError("[设备]读取MAC失败: $e")
            result = null
        }
        if (!result.isNullOrBlank()) {
            // Removes carriage returns and line feeds anywhere in the value, not only at the ends.
            result = result!!.replace("\r|\n".toRegex(), "")
        }
        return StringTrimmer.trim(result)
    }

    private fun getWifiMacAddress(context: Context): String? {
        val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val info = wifiManager.connectionInfo
        return info?.macAddress
    }

    private fun readWlan0Mac(): String {
        return FileUtil.readFileToString("/sys/class/net/wlan0/address")
    }

    /**
     * Formats the interface's hardware address as lowercase, colon-separated, two-digit hex, so
     * bytes 0x0A and 0xFF give "0a:ff"; returns null when there is no non-loopback IPv4 address.
     */
    private fun getMacFromInterface(): String? {
        var macSerial: String? = null
        getLocalInetAddress()?.let {
            val networkInterface = NetworkInterface.getByInetAddress(it)
            val macBytes: ByteArray = networkInterface.hardwareAddress
            val sb = StringBuilder()
            for (i in macBytes.indices) {
                if (i != 0) {
                    sb.append(":")
                }
                // Masking with 0xFF stops negative bytes from sign-extending; byte -1 becomes "ff"
                // rather than "ffffffff".
                var str = Integer.toHexString(macBytes[i].toInt() and 0xFF)
                if (str.length == 1) str = "0$str"
                sb.append(str)
            }
            macSerial = sb.toString().lowercase()
        }
        return macSerial
    }


    /**
     * Walks every interface and its addresses in enumeration order and returns the first address
     * that is not loopback and has no colon in its host text, which skips IPv6.
     */
    private fun getLocalInetAddress(): InetAddress? {
        val en = NetworkInterface.getNetworkInterfaces()
        while (en.hasMoreElements()) {
            val ni = en.nextElement()
            val enAddr = ni.inetAddresses
            while (enAddr.hasMoreElements()) {
                val inetAddress = enAddr.nextElement()
                if (!inetAddress.isLoopbackAddress) {
                    val ipAddress = inetAddress.getHostAddress()
                    if (!ipAddress.contains(":")) {//过滤ipv6地址
                        return inetAddress
                    }
                }
            }
        }
        return null
    }


    /**
     * The service comes from the first context passed; later calls return that same instance
     * whatever context they are given.
     */
    fun getTelephonyManager(context: Context): TelephonyManager {
        if (telephonyManager == null) {
            telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        }
        return telephonyManager!!
    }

}
