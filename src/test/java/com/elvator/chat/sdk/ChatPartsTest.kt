/*
 * Robolectric tests of the chat parts. They check how messages derive their list fields from JSON
 * content and how the service button binding follows its bean. They check that both message pops
 * report their action type with the shown message. They also check that ChatViewModel fetches and
 * stores session users from a stub server and reads a link card from a local page.
 */
package com.elvator.chat.sdk

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.elvator.chat.sdk.bean.CustomerButtonList
import com.elvator.chat.sdk.bean.SessionInfoResult
import com.elvator.chat.sdk.bean.User
import com.elvator.chat.sdk.common.listener.MsgOperationCallback
import com.elvator.chat.sdk.common.tools.MConstant
import com.elvator.chat.sdk.database.IMDataBase
import com.elvator.chat.sdk.databinding.StarInServiceBindingImpl
import com.elvator.chat.sdk.databinding.StarPopMoreOperationBinding
import com.elvator.chat.sdk.entity.Message
import com.elvator.chat.sdk.pop.MsgLookPop
import com.elvator.chat.sdk.pop.MsgWithdrawPop
import com.elvator.chat.sdk.stub.ChatServerStub
import com.elvator.chat.sdk.vm.ChatViewModel
import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

fun user(id: String, userName: String) = User().apply { session_id = id; name = userName }

/**
 * Parses a Message from JSON with Gson, filling only the fields that are named.
 */
fun message(json: String): Message = Gson().fromJson(json, Message::class.java)

/** Runs the main looper until [done], for callbacks posted from other threads. */
fun waitOnMain(done: () -> Boolean) {
    // Ten-second deadline. Each pass sleeps 10 ms, then runs what the main looper has queued, so a
    // callback posted from the pool thread can set the flag.
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        assertTrue("timed out", System.currentTimeMillis() < end)
        Thread.sleep(10)
        ShadowLooper.idleMainLooper()
    }
}

@RunWith(RobolectricTestRunner::class)
class ChatPartsTest {
    /**
     * The activity is created, started and resumed, which gives the pops and views a real context
     * and window.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun messagesDeriveTheFieldsTheListReads() {
        // Type 18 content holds its own msg_type, text and item; the assertions expect them as
        // contentMsgType, robotContentMsgBean.text and speechItem.
        val robot = message("""{"msg_type":18,"content":"{\"msg_type\":\"msg_text\",\"text\":\"Hi\",\"item\":{\"text\":\"A\"}}"}""")
        assertEquals("msg_text", robot.contentMsgType)
        assertEquals("Hi", robot.robotContentMsgBean.text)
        assertEquals("A", robot.speechItem?.text)
        val card = message("""{"msg_type":13,"content":"{\"msg_type\":\"player_transfer\",\"receiver_name\":\"Ann\"}"}""")
        assertEquals("player_transfer", card.msgContentBean?.msg_type)
        assertEquals("Ann", card.msgContentBean?.receiver_name)
        // A card's content has no text field, so the robot bean's text is expected to stay null.
        assertNull(card.robotContentMsgBean.text)
        val rich = message("""{"message_id":"m1","msg_type":1,"content":"<p>Look <b>here</b></p><img src=\"https://x/a.png\">"}""")
        // HTML content is expected as plain text with the tags dropped, and each img tag as an
        // image entry that carries the message id.
        assertEquals("Look here", rich.contentTxt)
        assertEquals("https://x/a.png", rich.imgListBean.single().imgPath)
        assertEquals("m1", rich.imgListBean.single().msgId)
        assertNull(rich.msgContentBean)
    }

    @Test
    fun serviceButtonsFollowTheirBean() {
        val binding = StarInServiceBindingImpl(null, LayoutInflater.from(activity).inflate(R.layout.star_in_service, null))
        binding.setBean(CustomerButtonList().apply { transfer_human_btn = "Human" })
        assertEquals(View.VISIBLE, binding.tvManualCustomerService.visibility)
        assertEquals("Human", binding.tvManualCustomerService.text.toString())
        assertEquals(View.GONE, binding.tvServiceEvaluation.visibility)
        binding.setBean(null)
        assertEquals(View.VISIBLE, binding.tvServiceEvaluation.visibility)
        assertEquals("", binding.tvServiceEvaluation.text.toString())
    }

    @Test
    fun popsCallBackWithTheirMessage() {
        val binding = StarPopMoreOperationBinding.inflate(LayoutInflater.from(activity))
        // These checks tie the binding's views to the R.id values, so the click by id below
        // reaches the view that MsgWithdrawPop wired up.
        assertEquals(R.id.tv_withdraw, binding.tvWithdraw.id)
        assertEquals(R.id.img_triangle_top, binding.imgTriangleTop.id)
        assertEquals(R.id.img_triangle_bottom, binding.imgTriangleBottom.id)

        val anchor = TextView(activity)
        // The anchor must sit in the activity's window so that showAsDropDown has a window token
        // to attach to.
        activity.setContentView(FrameLayout(activity).apply { addView(anchor) })
        val msg = message("""{"message_id":"m1","content":"hi"}""")
        // Each callback is recorded as "type id", so both the order and the message are checked.
        val calls = ArrayList<String>()
        val listener = object : MsgOperationCallback {
            override fun back(type: Int, msg: Message) { calls.add("$type ${msg.message_id}") }
        }
        val withdraw = MsgWithdrawPop(activity).apply { setOnPopClickListener(listener) }
        withdraw.showPopWindow(anchor, msg)
        assertTrue(withdraw.isShowing)
        withdraw.contentView.findViewById<View>(R.id.tv_withdraw)!!.performClick()
        val look = MsgLookPop(activity).apply { setOnPopClickListener(listener) }
        look.showPopWindow(anchor, msg)
        assertTrue(look.isShowing)
        look.contentView.findViewById<View>(R.id.tv_reply)!!.performClick()
        look.contentView.findViewById<View>(R.id.tv_look)!!.performClick()
        // Withdraw, reply and look were clicked in that order, giving types 1, 2 and 3 for message
        // m1.
        assertEquals(listOf("1 m1", "2 m1", "3 m1"), calls)
    }

    @Test
    fun sessionsInfoIsFetchedAndKeptAndPagesAreRead() {
        val server = ChatServerStub(listOf(user("s1", "Ann"), user("s2", "Bob"))).start()
        // Points ChatViewModel at the stub, since it puts BASE_URL in front of each path.
        MConstant.BASE_URL = server.url
        var result: SessionInfoResult? = null
        // "nobody" matches no stub user, so only Bob should come back and be stored.
        ChatViewModel(activity).getSessionsInfo(arrayListOf("s2", "nobody")) { result = it }
        waitOnMain { result != null }
        assertEquals(listOf("Bob"), result!!.items!!.map { it.name })
        assertEquals("Bob", IMDataBase.getInstance(activity).queryByUserId("s2").name)
        // The query for an unknown id is expected to return an object without a session id, not
        // null.
        assertNull(IMDataBase.getInstance(activity).queryByUserId("nobody").session_id)
        server.stop()

        // Port 0 binds a free port on loopback; the page's address supplies that port below.
        val page = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        page.createContext("/") {
            val html = """<html><head><title>Game</title><meta name="description" content="News">
                <link rel="icon" href="/i.png"></head></html>""".toByteArray()
            it.responseHeaders.add("Content-Type", "text/html")
            it.sendResponseHeaders(200, html.size.toLong())
            it.responseBody.use { out -> out.write(html) }
        }
        page.start()
        val url = "http://127.0.0.1:${page.address.port}/news"
        var card: List<String?>? = null
        ChatViewModel(activity).jsoupUri(url) { title, des, icon, webUrl -> card = listOf(title, des, icon, webUrl) }
        waitOnMain { card != null }
        assertEquals(listOf("Game", "News", "http://127.0.0.1:${page.address.port}/i.png", url), card)
        page.stop(0)
    }
}
