package com.garvatec.answer.core.upgrade

import com.garvatec.answer.core.comm.util.Logger
import org.json.JSONObject

/**
 * 升级信息封装
 */
class UpgradeInfo {
    var sha256 : String = ""
    var versionCode : Int = 0
    var versionName : String = ""
    var downloadUrl : String = ""
    var releaseNotes : String = ""
    /**
     * Matches the fallback in parse, so a missing update_type gives 2 either way.
     */
    var updateType: Int = 2

    companion object {
        /**
         * 解析升级信息
         */
        fun parse(upgradeInfoStr: String) : UpgradeInfo? {
            // Blank input returns null without logging.
            if (upgradeInfoStr.isNullOrBlank()) {
                return null
            }

            try {
                val info = UpgradeInfo()
                // Missing fields become "" or 0 rather than failing. Only malformed JSON reaches
                // the catch and returns null.
                val json = JSONObject(upgradeInfoStr)
                info.sha256 = json.optString("sha256")
                info.versionCode = json.optInt("version_code")
                info.versionName = json.optString("version_name")
                info.downloadUrl = json.optString("download_url")
                info.releaseNotes = json.optString("release_notes")
                info.updateType = json.optInt("update_type", 2)
                return info
            } catch (e: Throwable) {
                Logger.logErrorWithThrowable("<升级>解析升级信息[$upgradeInfoStr]异常", e)
                return null
            }
        }
    }
}
