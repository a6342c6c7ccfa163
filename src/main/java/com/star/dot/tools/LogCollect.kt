package com.star.dot.tools

import android.content.Context
import com.star.dot.management.DotDataManagement
import com.star.dot.tools.file.FileHelper

/**
 * Keeps the run-time log lines until they are written to [logFileName] in the app's files folder.
 */
object LogCollect {
    const val logFileName = "star_run_time_log.txt"

    private val buffer = StringBuffer()

    fun collectLog(tag: String?, msg: String?) {
        buffer.append(System.currentTimeMillis()).append(' ').append(tag).append(": ").append(msg).append('\n')
    }

    fun writeLogToFile() = writeLogToFile(DotDataManagement.mContext)

    @Synchronized
    fun writeLogToFile(context: Context?) {
        if (buffer.isNotEmpty() && FileHelper.fileWrite(context, logFileName, buffer.toString())) buffer.setLength(0)
    }
}
