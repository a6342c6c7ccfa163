/*
 * Runs the SDK's chat list, analytics upload, share, VK login and loading dialog in turn on one
 * Robolectric activity, and prints the results instead of asserting them. The chat and analytics
 * parts are pointed at locally started servers through static settings before their first use. The
 * main looper is idled by hand so that posted UI work runs. The servers are stopped only if no
 * step before them throws.
 */
package com.star.example

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.Signature
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elvator.chat.sdk.R
import com.elvator.chat.sdk.StarChatUtil
import com.elvator.chat.sdk.adapter.chat.NewChatAdapter
import com.elvator.chat.sdk.bean.User
import com.elvator.chat.sdk.entity.Message
import com.elvator.chat.sdk.stub.ChatServerStub
import com.elvator.chat.sdk.vm.ChatViewModel
import com.google.gson.Gson
import com.star.dot.management.DotDataManagement
import com.star.dot.stub.GatewayStub
import com.star.sdk.network.view.LoadingDialogV1
import com.star.sdk.share.ShareManage
import com.star.union.network.StarUnionSDK
import com.star.union.network.entity.response.AccountInfo
import com.star.union.network.listener.IStarUnionListener
import com.star.union.starunion.third.ThirdVK
import com.vk.api.sdk.VK
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import com.elvator.chat.sdk.common.tools.MConstant as ChatSettings
import com.star.dot.tools.MConstant as DotSettings

/** A host app's part, on Robolectric's device: each SDK part once, with the stand-ins of stubs/. */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val me = User().apply { session_id = "me"; name = "Me" }

        // Starts the chat server with both users, and the next line points the chat SDK at it
        // before any chat class reads BASE_URL.
        val chat = ChatServerStub(listOf(me, User().apply { session_id = "agent"; name = "Ann" })).start()
        ChatSettings.BASE_URL = chat.url
        StarChatUtil.getInstance().cusResult = me
        val list = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity) }
        activity.setContentView(list)
        val adapter = NewChatAdapter(activity, null, ChatViewModel(activity))
        list.adapter = adapter
        adapter.initAdapter()
        // The ids m0 and m1 and the seq values 0 and 1 follow the list index, and sendTime is in
        // seconds. Sender and text are spliced into the JSON unescaped, so they must contain no
        // quotes or backslashes.
        adapter.setList(listOf("me" to "Hello", "agent" to "Hi, how can I help?").mapIndexed { i, (sender, text) ->
            Gson().fromJson("""{"message_id":"m$i","seq":$i,"sender":"$sender","contentType":1,"content":"$text","sendTime":${System.currentTimeMillis() / 1000},"msg_status":3}""", Message::class.java)
        })
        // Fifty rounds of 20 ms give background work about one second, and the main looper is
        // idled each round so that its results get bound and laid out.
        repeat(50) { Thread.sleep(20); ShadowLooper.idleMainLooper() }
        for (i in 0 until adapter.itemCount) {
            // The holder is null for a row that is not laid out yet, and the !! then fails the
            // test.
            val row = list.findViewHolderForAdapterPosition(i)!!.itemView
            println("chat row $i: ${row.findViewById<TextView>(R.id.tv_nickName)?.text ?: "(own)"} ${row.findViewById<TextView>(R.id.tv_content)!!.text}")
        }

        val gateway = GatewayStub(listOf(7)).start()
        DotSettings.BASE_URLS_OPEN = arrayOf(gateway.url)
        val dot = DotDataManagement.getInstance(activity)!!
        dot.setBaseInfo(2, "demo", "7")
        dot.addDotData("level_up", "role1", """{"level":2}""")
        dot.startLastLogFile()
        // Blocks, with no timeout, until the gateway has recorded at least one event file.
        while (gateway.eventFiles.isEmpty()) Thread.sleep(20)
        println("analytics uploaded: ${gateway.eventFiles[0]}")

        shadowOf(activity.application).grantPermissions(Manifest.permission.INTERNET)
        ShareManage.getInstance().init(activity)
        ShareManage.getInstance().share(listOf("facebook"), 2, "https://example.com/game", "#star") { code, msg -> println("share: $code $msg") }
        // Reads the activity that the share started for a result; if none was started, this line
        // throws.
        println("share started: ${shadowOf(activity).nextStartedActivityForResult.intent.component?.className}")

        // Gives the app's package info a signature on Robolectric's package manager before VK is
        // initialised.
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).signatures = arrayOf(Signature("0102"))
        VK.initialize(activity.applicationContext)
        // The listener is registered before login so that the outcome of the answer below is
        // printed.
        StarUnionSDK.getInstance().elvaTorListeners.add(object : IStarUnionListener {
            override fun loginSuccess(platform: String, info: AccountInfo) = println("VK login: ${info.account_id}")
            override fun loginFailed(code: Int, platform: String, message: String) = println("VK login failed: $code")
            override fun verifySuccess(platform: String, info: AccountInfo) {}
            override fun verifyFailed(code: Int, message: String) {}
            override fun bindSuccess(info: AccountInfo) {}
            override fun bindFailed(code: Int, message: String) {}
            override fun unBindSuccess(info: AccountInfo) {}
            override fun unBindFailed(code: Int, message: String) {}
        })
        ThirdVK.getInstance().init(activity)
        ThirdVK.getInstance().login(3)
        // The request code of the started login activity is reused below, so onActivityResult gets
        // the same code ThirdVK started it with.
        val vkRequest = shadowOf(activity).nextStartedActivityForResult
        val vkAnswer = Intent().putExtra("extra-token-data", "access_token=T&user_id=42&email=e@x&expires_in=0")
        ThirdVK.getInstance().onActivityResult(vkRequest.requestCode, Activity.RESULT_OK, vkAnswer)

        val loading = LoadingDialogV1(activity)
        loading.loadingShow()
        println("loading shown: ${loading.isShowing}")
        loading.loadingDismiss()
        // Lets any dismissal posted to the main thread run before isShowing is read again.
        ShadowLooper.idleMainLooper()
        println("loading shown after dismiss: ${loading.isShowing}")
        chat.stop()
        gateway.stop()
    }
}
