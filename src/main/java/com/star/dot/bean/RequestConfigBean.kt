/*
 * Config request that carries only the shared signed-request fields.
 */
package com.star.dot.bean

class RequestConfigBean : BaseRequestBean()
