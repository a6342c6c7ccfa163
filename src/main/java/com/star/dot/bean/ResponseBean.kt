/*
 * Gateway reply reduced to its result code and message.
 */
package com.star.dot.bean

class ResponseBean(val code: Int, val message: String?)
