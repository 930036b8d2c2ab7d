package com.garvatec.answer.core.domain

import android.content.Context
import android.net.Uri
import com.garvatec.answer.properties.PropertyStore
import com.garvatec.answer.core.comm.TimeSpans
import com.garvatec.answer.core.comm.net.HttpRequester
import com.garvatec.answer.core.comm.util.DeviceInfo
import com.garvatec.answer.core.comm.util.DesCipher
import com.garvatec.answer.core.comm.util.Logger
import com.garvatec.answer.core.comm.util.SystemHelper
import com.garvatec.answer.core.comm.util.TimeUtils
import com.garvatec.answer.core.upgrade.UpgradeMgr
import org.jetbrains.anko.doAsync
import org.json.JSONObject
import java.util.regex.Pattern

class DomainChecker {
    companion object {
        // 升级管理对象
        private val instance by lazy { UpgradeMgr() }

        /**
         * 更新域名
         */
        fun updateDomain(context: Context) {
            // Defaults to 0 when no pull has been recorded yet.
            val pullDomainTime = PropertyStore.getLong("pull_domain_time", 0)
            val timeSpans = TimeSpans.getOneDay()
            if (!TimeUtils.isIntervalElapsed(pullDomainTime, timeSpans)) {
                Logger.logDebug("<域名>检查域名失败, 未达到更新间隔时间, 上次更新时间:${TimeUtils.formatTime(pullDomainTime)}")
                return
            }

            // The interval check runs on the caller's thread. The network check, request and ping
            // run in the background, so updateDomain returns before any of them finish.
            doAsync {
                if (!DeviceInfo.isNetworkConnected(context)) {
                    Logger.logDebug("<域名>检查域名失败, 网络不可用")
                    return@doAsync
                }

                try {
                    val dataInfo = buildRequestParams(context).toString()
                    val baseUrl = prependBaseUrl("/api/v1/app/domain")
                    val result = HttpRequester.post(
                                    context,
                                    baseUrl,
                                    mapOf("data" to DesCipher.encrypt(dataInfo)))
                    // Stored as soon as the post returns, before the body is checked. A blank or
                    // unusable response still waits a full interval, while a thrown request skips
                    // this and may retry on the next call.
                    PropertyStore.putLong("pull_domain_time", TimeUtils.currentTime())

                    Logger.logInfo("<域名>通过链接[$baseUrl], 请求参数[$dataInfo]拉取域名成功, 响应码[${result.statusCode}], 响应错误信息[${result.errorBody}], 响应信息[${result.body}]")

                    var domain: String = ""
                    if (result.body.isNullOrBlank()) {
                        return@doAsync
                    }

                    val retVal = JSONObject(result.body).optString("data", "")
                    if (retVal.isNullOrBlank()) {
                        return@doAsync
                    }

                    domain = JSONObject(retVal).optString("domain", "")
                    domain = DesCipher.decrypt(domain)

                    Logger.logInfo("<域名>解密后响应域名:$domain")

                    // A blank result after decryption leaves the stored domain_url unchanged.
                    if (domain.isNullOrBlank()) {
                        return@doAsync
                    }

                    // Only a domain whose host answers the ping replaces domain_url. Otherwise the
                    // previous value stays in use.
                    if (pingDomain(domain)) {
                          PropertyStore.putString("domain_url", domain)
                          Logger.logInfo("<域名>更新域名:$domain")
                    }
                } catch (e: Throwable) {
                    Logger.logErrorWithThrowable("<域名>检查域名异常", e)
                }
            }
        }

        /**
         * 创建请求域名接口参数
         */
        private fun buildRequestParams(context: Context): JSONObject {
            // If any lookup throws, the fields already added are returned and the request is still
            // sent with them.
            val dataInfo = JSONObject()
            try {
                dataInfo.put("androidid", DeviceInfo.getAndroidId(context))
                dataInfo.put("imei", DeviceInfo.getImei(context))
                dataInfo.put("imsi", DeviceInfo.getImsi(context))

                val curVersion = SystemHelper.getPackageInfo(context, context.packageName)
                // With no package info this is null, and JSONObject.put with null leaves the key
                // out.
                dataInfo.put("ver_code", curVersion?.versionCode)
                dataInfo.put("ver_name", curVersion?.versionName)
                dataInfo.put("pkg_name", context.packageName)
                dataInfo.put("channel_id", "XS_YYB")
                dataInfo.put("version", "1.0")
            } catch (e: Throwable) {
                Logger.logErrorWithThrowable("创建请求域名接口参数异常.", e)
            }

            return dataInfo
        }

        /**
         * 为链接加上基URL
         */
        private fun prependBaseUrl(url: String): String {
            // 按构建类型选择接口域名
            return when ("RELEASE") {
                "ALPHA" -> {
                    "https://api.sample-domain.example" + url
                }
                "BETA" -> {
                    "https://api.sample-domain.example" + url
                }
                else -> {
                    "https://api.sample-domain.example" + url
                }
            }
        }

        /**
         * 创建访问URL信息
         */
        fun buildUrl(action: String): String {
            // The action is appended directly, so it must begin with "/" for the result to be a
            // valid URL.
            val domain = PropertyStore.getString("domain_url")
            if (domain.isNullOrBlank()) {
                Logger.logDebug("<域名>使用本地默认域名:${defaultDomain()}")
                return "${defaultDomain()}$action"
            } else {
                return "$domain$action"
            }
        }

        /// 返回默认的域名
        private fun defaultDomain(): String {
            // The subject is the constant "RELEASE", so this always returns the else branch.
            return when ("RELEASE") {
                "ALPHA" -> {
                    "http://192.168.1.104"
                }
                "BETA" -> {
                    "http://apptest.sample-domain.example"
                }
                else -> {
                    "https://app.sample-domain.example"
                }
            }
        }

        /**
         * ping域名是否可用
         * ping 出来的时间正则表达式时 time=0.10 ms
         */
        private fun pingDomain(domain: String): Boolean {
            try {
                // Needs a decimal part: "time=12.3 ms" matches, but "time=12 ms" does not and
                // counts as a failure.
                val pattern = Pattern.compile("time=([\\d]+\\.[\\d]+)[\\s]+ms")
                val uri = Uri.parse(domain)
                val host = uri.host
                // Only letters, digits and . _ : - pass, so no space or shell character reaches
                // the command below.
                if (!isValidHost(host)) {
                    Logger.logError("<域名>域名主机格式无效: $domain")
                    return false
                }
                val cmd = "ping -c 2 $host"
                val output = SystemHelper.runShellCommand(cmd)
                // Only the first element of the output is searched.
                val matcher = pattern.matcher(output[0])
                if (matcher.find()) {
                    Logger.logError("<域名>Ping域名成功: $domain")
                    return true
                } else {
                    Logger.logError("<域名>Ping域名失败: $domain")
                    return false
                }
            } catch (e: Throwable) {
                Logger.logErrorWithThrowable("<域名>ping域名[$domain]异常", e)
            }

            return false
        }

        /**
         * 主机名只允许字母、数字以及 . - : _
         */
        private fun isValidHost(host: String?): Boolean {
            if (host.isNullOrBlank()) {
                return false
            }
            // The first character must be a letter or digit, so a host such as "-x" is rejected.
            return Pattern.matches("[A-Za-z0-9][A-Za-z0-9._:-]*", host)
        }
    }
}
