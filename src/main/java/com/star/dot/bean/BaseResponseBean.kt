/*
 * Gateway reply whose data may hold a server timestamp.
 */
package com.star.dot.bean

class BaseResponseBean(val data: Data?) {
    class Data(val timestamp: Long?)
}
