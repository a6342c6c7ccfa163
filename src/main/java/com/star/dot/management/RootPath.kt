package com.star.dot.management

/**
 * The folder LogCollect writes its file to: the files folder of the context DotDataManagement has.
 */
fun createRootPath(): String = DotDataManagement.mContext?.filesDir?.absolutePath ?: ""
