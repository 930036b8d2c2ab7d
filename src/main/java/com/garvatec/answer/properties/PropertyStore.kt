/*
 * Keeps string and long values in a single Java Properties file under the app's files directory,
 * which is found through AppContext. Each read loads the whole file. Each write loads it, sets one
 * key and stores the whole file back, so only the path is kept between calls. ensureFilePath runs
 * first in both and creates the file when it is missing. Errors are logged and turned into an
 * empty string or a false result instead of being thrown.
 */
package com.garvatec.answer.properties

import com.garvatec.answer.core.AppContext
import com.garvatec.answer.core.comm.util.FileUtil
import com.garvatec.answer.core.comm.util.Logger
import com.garvatec.answer.core.comm.util.StringTrimmer
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Properties

object PropertyStore {

    /**
     * Resolved lazily on first use. If AppContext has no context yet, it stays null and is tried
     * again on the next call.
     */
    private var filePath: String? = null

    //~ ================================================================================================================
    //~ Long

    fun getLong(key: String, defaultVal: Long): Long {
        // A blank or unreadable value falls back to the default. For example, "42" gives 42, while
        // "abc" logs the parse error and returns defaultVal.
        val valueStr = readProperty(key)
        var value: Long = defaultVal
        try {
            if (valueStr.isNotBlank()) {
                value = valueStr.toLong()
            }
        } catch (ee: Throwable) {
            Logger.printThrowable(ee)
        }
        return value
    }

    /**
     * The value is stored with toString, so getLong can parse it back.
     */
    fun putLong(key: String, value: Long): Boolean {
        return writeProperty(key, value)
    }

    //~ ================================================================================================================
    //~ String

    fun getString(key: String): String {
        return readProperty(key)
    }

    fun putString(key: String, value: String): Boolean {
        return writeProperty(key, value)
    }

    //~ ================================================================================================================
    //~ Utilities

    fun readProperty(key: String): String {
        // Any failure, including a missing file or an unresolved path, gives an empty string,
        // which getLong treats as "use the default".
        ensureFilePath()
        var inputStream: FileInputStream? = null
        var ret: String
        try {
            val props = Properties()
            val file = File(filePath)
            inputStream = FileInputStream(file)
            props.load(inputStream)
            // The raw entry is passed through StringTrimmer before being returned.
            ret = StringTrimmer.trim(props.get(key))
        } catch (ee: Throwable) {
            Logger.logErrorWithThrowable("<文件>从Properties中通过Key[$key]读取值异常.", ee)
            ret = ""
        } finally {
            try {
                inputStream?.close()
            } catch (ee: Exception) {
            }
        }
        return ret
    }

    /**
     * Returns false on any failure while loading or storing. The file may then hold its old
     * contents or be partly written.
     */
    private fun writeProperty(key: String, value: Any): Boolean {
        ensureFilePath()
        var inputStream: FileInputStream? = null
        var outputStream: FileOutputStream? = null
        try {
            val props = Properties()
            val file = File(filePath)
            inputStream = FileInputStream(file)
            // The existing entries are loaded first so that writing one key keeps all the others.
            props.load(inputStream)

            props[key] = value.toString()

            // Opening this stream truncates the file, so the load above must already be finished.
            outputStream = FileOutputStream(file)
            props.store(outputStream, null)
        } catch (ee: Throwable) {
            Logger.logErrorWithThrowable("<文件>通过Properties写文件失败, Key[$key]---Value:[$value].", ee)
            return false
        } finally {
            try {
                // Close failures are ignored, so the result depends only on the load and store
                // steps.
                outputStream?.close()
            } catch (ee: Exception) {
            }
            try {
                inputStream?.close()
            } catch (ee: Exception) {
            }
        }
        return true
    }

    //~ ================================================================================================================
    //~ Utilities

    private fun ensureFilePath() {
        // 确保存在目录
        if (filePath == null || filePath!!.isBlank()) {
            try {
                // The path is the app files directory joined with the fixed file name
                // i_answer_c_pro.
                filePath = "${AppContext.getContext()!!.filesDir.path}${File.separator}i_answer_c_pro"
            } catch (ee: Throwable) {
                Logger.logErrorWithThrowable("<文件>获取Properties存储对应的文件路径异常", ee)
            }
        }

        // FileInputStream throws on a missing file, so the file is created here. Without this, the
        // first read and the first write would both fail.
        if (filePath != null && !filePath!!.isBlank()) {
            val newFile = File(filePath)
            if (!newFile.exists()) {
                FileUtil.prepareFile(filePath!!, true)
            }
        }
    }

}
