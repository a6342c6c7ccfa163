/*
 * Probe reply whose data holds an IP string.
 */
package com.star.dot.bean

class NetworkProbeResponseBean(val data: Data?) {
    class Data(val IP: String?)
}
