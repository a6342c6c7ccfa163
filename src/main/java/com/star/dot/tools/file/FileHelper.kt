/*
 * Reads, appends, sizes and deletes files in the app's files folder; a null context gives false,
 * null or 0 instead of an error.
 */
package com.star.dot.tools.file

import android.content.Context
import java.io.File

/**
 * Files in the app's files folder.
 */
object FileHelper {

    /** Appends [text]; false when it could not be written. */
    fun fileWrite(context: Context?, fileName: String, text: String): Boolean = try {
        // MODE_APPEND adds to an existing file, so repeated writes pile up until the file is
        // deleted.
        context!!.openFileOutput(fileName, Context.MODE_APPEND).use { it.write(text.toByteArray()) }
        true
    } catch (e: Exception) {
        false
    }

    /**
     * A missing file gives null rather than empty text.
     */
    fun fileRead(context: Context?, fileName: String): String? = file(context, fileName)?.takeIf { it.exists() }?.readText()

    /**
     * File.length also gives 0 for a missing file.
     */
    fun getFileSize(context: Context?, fileName: String): Long = file(context, fileName)?.length() ?: 0L

    fun deleteFile(context: Context?, fileName: String): Boolean = context?.deleteFile(fileName) ?: false

    fun deleteAllFile(context: Context?, vararg fileNames: String) {
        fileNames.forEach { deleteFile(context, it) }
    }

    private fun file(context: Context?, fileName: String) = context?.let { File(it.filesDir, fileName) }
}
