/*
 * Receives the result code and message of a log file upload.
 */
package com.star.dot.listener

interface UploadLogFileListener {
    fun uploadResultBack(code: Int, msg: String?)
}
