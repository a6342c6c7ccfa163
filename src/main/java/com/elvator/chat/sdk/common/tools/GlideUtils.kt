/*
 * Loads image URLs into ImageViews with Glide. The fuller variants add a placeholder, an error
 * image and optional rounded corners, all built by options. The two-argument imgLoad applies none
 * of these.
 */
package com.elvator.chat.sdk.common.tools

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions

object GlideUtils {

    private fun options(radius: Float, placeholder: Int, error: Int): RequestOptions {
        var options = RequestOptions().placeholder(placeholder).error(error)
        // Corners are added only for a positive radius, truncated to whole pixels: 4.7f gives 4.
        if (radius > 0) options = options.transform(RoundedCorners(radius.toInt()))
        return options
    }

    fun load(context: Context, imageView: ImageView, url: String?, radius: Float, placeholder: Int) {
        Glide.with(context).load(url).apply(options(radius, placeholder, placeholder)).into(imageView)
    }

    fun imgLoad(imageView: ImageView, url: String?) {
        Glide.with(imageView).load(url).into(imageView)
    }

    fun imgLoad(imageView: ImageView, url: String?, radius: Float, placeholder: Int, error: Int) {
        Glide.with(imageView).load(url).apply(options(radius, placeholder, error)).into(imageView)
    }
}
