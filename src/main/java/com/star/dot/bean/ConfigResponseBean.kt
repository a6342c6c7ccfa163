/*
 * Gateway reply whose data carries one config value as a string.
 */
package com.star.dot.bean

class ConfigResponseBean(val data: Data?) {
    class Data(val value: String?)
}
