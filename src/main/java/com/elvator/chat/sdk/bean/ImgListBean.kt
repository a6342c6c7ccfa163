/*
 * Holds one medium's source path and the id of its message.
 */
package com.elvator.chat.sdk.bean

class ImgListBean(val imgPath: String?, val msgId: String?)
