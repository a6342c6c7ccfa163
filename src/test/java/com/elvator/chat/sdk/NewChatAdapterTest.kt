/*
 * Robolectric tests that drive NewChatAdapter inside a real RecyclerView. They check the rows it
 * draws for each message kind, the names it resolves from a local server and from the device
 * database, and the taps, long presses and pops it reacts to. Each test builds messages from JSON
 * through msg and robot, hands them to the adapter through show, and reads views back by adapter
 * position through row and text. setUp sets the server URL and the current user before the adapter
 * exists, and the RecyclerView gets a 1080 by 40000 pixel area so every row of a test is bound at
 * once.
 */
package com.elvator.chat.sdk

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.elvator.chat.sdk.adapter.chat.NewChatAdapter
import com.elvator.chat.sdk.bean.MsgWebInfoBean
import com.elvator.chat.sdk.common.listener.PublicCallback
import com.elvator.chat.sdk.common.tools.MConstant
import com.elvator.chat.sdk.database.IMDataBase
import com.elvator.chat.sdk.entity.Message
import com.elvator.chat.sdk.stub.ChatServerStub
import com.elvator.chat.sdk.vm.ChatViewModel
import java.util.Collections
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NewChatAdapterTest {
    /**
     * Serves the six users the tests look up by session id. askedIds records each lookup and
     * messages holds what was sent; the tests count both.
     */
    private val server = ChatServerStub(listOf(user("me", "Me"), user("s1", "Ann"), user("s2", "Bob"), user("s3", "Cid"), user("b2", "Gus"), user("b3", "Hal"))).start()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val recycler = RecyclerView(activity)
    private val calls = ArrayList<String>()
    private lateinit var adapter: NewChatAdapter
    /**
     * Kept in seconds to match the sendTime field msg writes; tests subtract from it to make
     * messages look older.
     */
    private val now = System.currentTimeMillis() / 1000

    @Before
    fun setUp() {
        // Both globals are set before the adapter is built, so the rows it binds use this server
        // and treat "me" as the current user, which the tests expect to show as You.
        MConstant.BASE_URL = server.url
        StarChatUtil.getInstance().cusResult = user("me", "Me")
        adapter = NewChatAdapter(activity, object : PublicCallback {
            // Records each callback as its type and the message content, e.g. "1 typo" for an edit
            // tap.
            override fun back(type: Int, msg: Message) { calls.add("$type ${msg.content}") }
        }, ChatViewModel(activity))
        recycler.layoutManager = LinearLayoutManager(activity)
        recycler.adapter = adapter
        adapter.initAdapter()
        // The tall fixed area lets every row of a test be laid out together, so
        // findViewHolderForAdapterPosition in row finds each position.
        activity.setContentView(recycler, android.view.ViewGroup.LayoutParams(1080, 40000))
    }

    @After
    fun tearDown() = server.stop()

    /**
     * seq is the digits of the id, so "m10" gives 10 and an empty id gives 0. content goes through
     * Gson so quotes and HTML stay valid JSON. extra is spliced in after the defaults, and tests
     * use it to repeat keys such as msg_status, sendTime or contentType, expecting the later value
     * to apply.
     */
    private fun msg(id: String, sender: String, msgType: Int, content: String, extra: String = ""): Message = message(
        """{"message_id":"$id","seq":${id.filter { it.isDigit() }.ifEmpty { "0" }},"sender":"$sender","msg_type":$msgType,"contentType":1,
        "content":${com.google.gson.Gson().toJson(content)},"sendTime":${now - 10},"msg_status":3$extra}"""
    )

    /**
     * A robot reply has sender robot, msg_type 18 and contentType 3, with the kind and text packed
     * as JSON in content; extra adds fields such as items inside that inner JSON.
     */
    private fun robot(id: String, kind: String, text: String, extra: String = "") =
        msg(id, "robot", 18, """{"msg_type":"$kind","text":"$text"$extra}""", ""","contentType":3""")

    /**
     * Replaces the whole list and lays it out, so rows can be read right after.
     */
    private fun show(vararg messages: Message) {
        adapter.setList(messages.toList())
        layout()
    }

    /**
     * Measuring and laying out by hand is what binds rows here; after any data change, row only
     * sees the new binding once this has run.
     */
    private fun layout() {
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 1080, 40000)
    }

    /**
     * Throws if the position has no bound row, e.g. when layout has not run since the data
     * changed.
     */
    private fun row(position: Int) = recycler.findViewHolderForAdapterPosition(position) as BaseViewHolder

    private fun text(position: Int, id: Int) = row(position).getView<TextView>(id).text.toString()

    /**
     * The 200 ms idle gives a pop posted to the main looper time to appear. Returning null when
     * nothing is showing lets tests prove that no pop opened.
     */
    private fun latestPop(): PopupWindow? {
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        return shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow?.takeIf { it.isShowing }
    }

    @Test
    fun everyKindOfMessageDrawsItsRow() {
        // Marks a system notice: item_type 2 with contentType 0.
        val sys = ""","item_type":2,"contentType":0"""
        show(
            msg("m1", "me", 1, "Hello"),
            msg("m2", "s1", 1, "Hi there"),
            msg("m3", "s1", 1, "How can I help?"),
            robot("m4", "player_finished", ""),
            msg("m5", "", 13, """{"msg_type":"player_transfer","receiver_name":"Ann"}""", sys),
            msg("m6", "", 13, """{"msg_type":"player_create"}""", sys),
            msg("m7", "", 1002, "{subject} invited {object}", """$sys,"sys_subject_session_id":"s3","sys_object_session_id":"s2""""),
            msg("m8", "", 1002, "{subject} invited {object}", """$sys,"sys_subject_session_id":"me","sys_object_session_id":"s2""""),
            robot("m9", "msg_text", "I am a robot\n\n"),
            msg("m10", "s1", 1, """<p>Two</p><img src="http://127.0.0.1:1/a.png"><p>shots</p><img src="http://127.0.0.1:1/b.png">""", ""","contentType":2"""),
            robot("m11", "comment_success", "Thanks for rating"),
            robot("m12", "node", "Pick one", ""","items":[{"text":"A"},{"text":"B"}]"""),
            robot("m13", "like", "Was this helpful?"),
        )
        // Names come from the server, so this waits for the last lookups before asserting.
        // Positions 6 and 7 fill the {subject} and {object} slots from session ids, with "me"
        // shown as You.
        waitOnMain { text(2, R.id.tv_nickName) == "Ann" && text(6, R.id.txt_system) == "Cid invited Bob" && text(7, R.id.txt_system) == "You invited Bob" }
        assertEquals("Hello", text(0, R.id.tv_content))
        // Rows 1, 2 and 9 all come from s1, yet the server must see s1 asked for only once, so one
        // lookup serves every row of that sender.
        assertEquals(listOf("Ann", "Ann", "Ann"), listOf(1, 2, 9).map { text(it, R.id.tv_nickName) })
        assertEquals(1, Collections.frequency(server.askedIds, "s1"))
        assertEquals("How can I help?", text(2, R.id.tv_content))
        // Positions 3 to 5 carry no text of their own. Their notice comes from the kind, and the
        // transfer notice also uses receiver_name.
        assertEquals("The session has ended", text(3, R.id.txt_system))
        assertEquals("Ann will be at your service", text(4, R.id.txt_system))
        assertEquals("You are in a queue, please wait a moment", text(5, R.id.txt_system))
        // Trailing blank lines of a robot text are dropped.
        assertEquals("I am a robot", text(8, R.id.tv_content))
        val rich = row(9).getView<LinearLayout>(R.id.layout_content)
        // Rich content is split at each img into text and image views, kept in order, so two
        // paragraphs and two images give four children.
        assertEquals(listOf("Two", "image", "shots", "image"), (0 until rich.childCount).map { (rich.getChildAt(it) as? TextView)?.text?.toString() ?: "image" })
        assertEquals("Thanks for rating", text(10, R.id.tv_commentContent))
        assertEquals("Pick one", text(11, R.id.tv_content))
        // Each entry of items in a node reply adds one child.
        assertEquals(2, row(11).getView<LinearLayout>(R.id.layout_content).childCount)
        assertEquals("Was this helpful?", text(12, R.id.tv_content))
        // Rebinding after a configuration change must keep the resolved names without waiting
        // again.
        adapter.onConfigurationChanged()
        layout()
        assertEquals("Cid invited Bob", text(6, R.id.txt_system))
    }

    @Test
    fun noticeKeepsTheNameKnownOnTheDeviceBesideTheFetchedOne() {
        // b1 and b4 exist only in the device database and b2 and b3 only on the server. Each
        // notice therefore mixes one local name with one fetched name.
        IMDataBase.getInstance(activity).saveUsers(listOf(user("b1", "Fay"), user("b4", "Ivy")))
        val sys = ""","item_type":2,"contentType":0"""
        show(
            msg("m1", "", 1002, "From {subject} to {object}", """$sys,"sys_subject_session_id":"b1","sys_object_session_id":"b2""""),
            msg("m2", "", 1002, "From {subject} to {object}", """$sys,"sys_subject_session_id":"b3","sys_object_session_id":"b4""""),
        )
        waitOnMain { text(0, R.id.txt_system).endsWith("Gus") && text(1, R.id.txt_system).startsWith("From Hal") }
        assertEquals("From Fay to Gus", text(0, R.id.txt_system))
        assertEquals("From Hal to Ivy", text(1, R.id.txt_system))
    }

    @Test
    fun noticeWithAnUnknownUserLeavesTheNameEmpty() {
        val sys = ""","item_type":2,"contentType":0"""
        show(
            msg("m1", "", 1002, "{subject} invited {object}", """$sys,"sys_subject_session_id":"me","sys_object_session_id":"zz""""),
            msg("m2", "", 1002, "{subject} invited {object}", """$sys,"sys_subject_session_id":"zz","sys_object_session_id":"me""""),
        )
        // zz is known neither locally nor on the server, so its slot stays empty while "me" still
        // shows as You.
        waitOnMain { text(0, R.id.txt_system) == "You invited " && text(1, R.id.txt_system) == " invited You" }
    }

    @Test
    fun lateSenderAnswerSkipsARowRecycledForAnotherSender() {
        // Row 0 first shows s2, whose name is then known.
        show(msg("m1", "s2", 1, "Hi"))
        waitOnMain { text(0, R.id.tv_nickName) == "Bob" }
        // Binding s1 rows starts a lookup for Ann.
        show(msg("m2", "s1", 1, "Hello"), msg("m3", "s1", 1, "There"))
        // Before that lookup answers, position 0 is bound to s2 again while position 1 keeps s1.
        show(msg("m4", "s2", 1, "Again"), msg("m3", "s1", 1, "There"))
        // When Ann arrives for position 1, the late answer must not overwrite position 0, which
        // now belongs to s2.
        waitOnMain { text(1, R.id.tv_nickName) == "Ann" }
        assertEquals("Bob", text(0, R.id.tv_nickName))
    }

    @Test
    fun robotNameAndDuplicateMessages() {
        show(robot("m1", "msg_text", "Hi"))
        // With no robot name set, robot rows fall back to a fixed label.
        adapter.setRobotAvatarAndNickName(null, null)
        layout()
        assertEquals("Customer service robot", text(0, R.id.tv_nickName))
        adapter.setRobotAvatarAndNickName(null, "Robo")
        layout()
        assertEquals("Robo", text(0, R.id.tv_nickName))
        // addDataMsg drops a message whose message_id is already listed and appends one that is
        // new.
        adapter.addDataMsg(robot("m1", "msg_text", "Again"))
        adapter.addDataMsg(robot("m2", "msg_text", "New"))
        assertEquals(listOf("m1", "m2"), adapter.data.map { it.message_id })
    }

    @Test
    fun failedMessageIsResentOnTap() {
        // An empty id with msg_status 1 gives a failed own message, whose status icon is shown.
        show(msg("", "me", 1, "Retry me", ""","msg_status":1"""))
        val status = row(0).getView<ImageView>(R.id.img_status)
        assertEquals(View.VISIBLE, status.visibility)
        // Tapping the icon resends the message. The icon hides once the send succeeds, and the
        // server then holds exactly one message with this content.
        status.performClick()
        waitOnMain { status.visibility == View.GONE }
        assertEquals(Constants.SEND_MESSAGE_SUCCESS, adapter.data[0].msg_status)
        assertEquals("Retry me", server.messages.values.single()["content"].asString)
    }

    @Test
    fun ownRecentMessageIsWithdrawnFromItsPop() {
        show(
            msg("m1", "me", 18, "robot echo"),
            msg("m2", "me", 1, "failed", ""","msg_status":1"""),
            msg("m3", "me", 1, "sending", ""","msg_status":4"""),
            msg("m4", "me", 1, "old", ""","sendTime":${now - 200}"""),
            msg("m5", "me", 1, "before end"),
            robot("m6", "player_timeout_finished", ""),
        )
        // None of the first five rows may open a pop: an own msg_type 18 echo, a failed message,
        // one still sending with status 4, one sent 200 s ago, and one placed before the
        // player_timeout_finished notice at position 5.
        for (position in 0..4) {
            row(position).itemView.performLongClick()
            assertNull(latestPop())
        }
        // A real send gives the server a stored copy, so the withdraw below has something to
        // remove.
        val sent = msg("", "me", 1, "Oops")
        var done = false
        ChatViewModel(activity).sendMsg(sent) { done = it }
        waitOnMain { done }
        sent.seq = 7
        adapter.addData(sent)
        layout()
        row(6).itemView.performLongClick()
        latestPop()!!.contentView.findViewById<View>(R.id.tv_withdraw)!!.performClick()
        // layout runs on each poll so the row rebinding into a system notice is picked up.
        waitOnMain { layout(); row(6).itemView.findViewById<View>(R.id.txt_system) != null }
        assertEquals("You withdrew a message", text(6, R.id.txt_system))
        // Withdrawing also removes the message from the server.
        assertTrue(server.messages.isEmpty())
    }

    @Test
    fun withdrawnTextCanBeEditedForSixMinutes() {
        // Both are own msg_type 16 messages, sent 60 s and 359 s ago.
        show(msg("m1", "me", 16, "typo", ""","sendTime":${now - 60}"""), msg("m2", "me", 16, "late", ""","sendTime":${now - 359}"""))
        // Within the time limit, the editor tap hands the content to the callback with type 1.
        row(0).getView<View>(R.id.tv_editor).performClick()
        assertEquals(listOf("1 typo"), calls)
        // Sleeping 2.1 s moves m2 from 359 s to about 361 s old, past six minutes. The row is not
        // rebound, so its editor stays shown until the tap checks the time.
        Thread.sleep(2100)
        val editor = row(1).getView<View>(R.id.tv_editor)
        assertEquals(View.VISIBLE, editor.visibility)
        editor.performClick()
        // A late tap hides the editor and shows a toast instead of calling the callback.
        assertEquals(View.GONE, editor.visibility)
        assertEquals("It has been too long to edit this message", ShadowToast.getTextOfLatestToast())
        assertEquals(1, calls.size)
    }

    @Test
    fun quotesShowAndOpenTheQuotedMessage() {
        // reply_seq together with reply_msg gives a quote. For reply_seq -1 alone, the test
        // expects the withdrawn-quote text.
        val quote = """"reply_seq":5,"reply_msg":{"message_id":"q1","sender":"me","contentType":1,"content":"Original"}"""
        val imageQuote = """"reply_seq":6,"reply_msg":{"message_id":"q2","sender":"me","contentType":2,"content":"<video src=\"http://127.0.0.1:1/q.mp4\"></video>"}"""
        show(msg("m1", "s1", 1, "Answer", ",$quote"), msg("m2", "s1", 1, "Nice", ",$imageQuote"), msg("m3", "s1", 1, "Gone", ""","reply_seq":-1"""))
        // The quoted sender is "me", so the current user's name is shown followed by a colon.
        waitOnMain { text(0, R.id.tv_reply_nickName) == "Me:" }
        assertEquals("Original", text(0, R.id.tv_reply_content))
        // A quoted video shows as an image view at the start of the quote area.
        assertTrue(row(1).getView<LinearLayout>(R.id.layout_reply_content).getChildAt(0) is ImageView)
        assertEquals("The quoted message was withdrawn", text(2, R.id.tv_reply_content))
        // Rebinding the withdrawn-quote holder with item 0 must show the quote nickname again, so
        // a reused row does not keep the withdrawn state. The holder is then rebound to its own
        // item.
        adapter.bindViewHolder(row(2), 0)
        assertEquals(View.VISIBLE, row(2).getView<View>(R.id.tv_reply_nickName).visibility)
        adapter.bindViewHolder(row(2), 2)

        row(0).getView<View>(R.id.layout_root_content).performLongClick()
        // Reply passes the quoted message to the callback with type 3.
        latestPop()!!.contentView.findViewById<View>(R.id.tv_reply)!!.performClick()
        assertEquals(listOf("3 Original"), calls)
        row(0).getView<View>(R.id.layout_root_content).performLongClick()
        // Look opens a dialog with the quoted text; for the video quote it opens the preview with
        // a single page.
        latestPop()!!.contentView.findViewById<View>(R.id.tv_look)!!.performClick()
        assertEquals("Original", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_content)!!.text.toString())
        row(1).getView<View>(R.id.layout_root_content).performLongClick()
        latestPop()!!.contentView.findViewById<View>(R.id.tv_look)!!.performClick()
        assertEquals(1, preview().adapter!!.itemCount)
    }

    /** The shown preview's pages. */
    private fun preview(): RecyclerView {
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // Lets the dialog finish posting its content before the page list is read as the first
        // child of the content view.
        ShadowLooper.idleMainLooper()
        return (dialog.window!!.decorView.findViewById<View>(android.R.id.content) as android.view.ViewGroup).getChildAt(0) as RecyclerView
    }

    @Test
    fun imagesOpenThePreviewAndLinkCardsTheirUrl() {
        val images = """<img src="http://127.0.0.1:1/a.png"><img src="http://127.0.0.1:1/b.png">"""
        // Two rows with two images each, so the list holds four images.
        show(msg("m1", "s1", 1, images, ""","contentType":2"""), msg("m2", "s1", 1, images, ""","contentType":2"""))
        // Tapping the second image of row 1 must open a preview of all four images at index 3: row
        // 0 holds indexes 0 and 1, and row 1 holds 2 and 3.
        row(1).getView<LinearLayout>(R.id.layout_content).getChildAt(1).performClick()
        val pages = preview()
        assertEquals(4, pages.adapter!!.itemCount)
        assertEquals(3, (pages.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition())
        // Tapping a page closes the preview.
        pages.getChildAt(0).performClick()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // The link card shows the title and the URL, and tapping it starts a view intent for that
        // URL.
        adapter.bindWebInfoData(row(0), MsgWebInfoBean().apply { title = "Game"; webUrl = "https://example.com/news" })
        assertEquals("Game", text(0, R.id.tv_msg_web_title))
        assertEquals("https://example.com/news", text(0, R.id.tv_msg_web_des))
        row(0).getView<View>(R.id.in_msgWeb).performClick()
        val opened: Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://example.com/news", opened.dataString)
    }

    @Test
    fun partialRefreshPopsAndConfiguration() {
        show(msg("m1", "me", 1, "Hello"), msg("m2", "s1", 1, "Hi", ""","reply_seq":5,"reply_msg":{"sender":"me","contentType":1,"content":"Hello"}"""))
        // The text is changed by hand to see whether the refresh rebinds it.
        row(0).getView<TextView>(R.id.tv_content).text = "kept"
        adapter.data[0].msg_status = Constants.SEND_MESSAGE_FAILED
        // Passing the message as a payload takes the partial path. The status icon turns to failed
        // while the hand-set text is kept, showing no full bind ran.
        adapter.notifyItemChanged(0, adapter.data[0])
        layout()
        assertEquals(View.VISIBLE, row(0).getView<View>(R.id.img_status).visibility)
        assertEquals("kept", text(0, R.id.tv_content))

        row(1).getView<View>(R.id.layout_root_content).performLongClick()
        val pop = latestPop()!!
        // closePop dismisses the pop opened by the long press.
        adapter.closePop()
        assertFalse(pop.isShowing)

        // For a 1000 px wide screen, the test expects text capped at 600 px once the adapter
        // re-reads the configuration.
        activity.resources.displayMetrics.widthPixels = 1000
        adapter.onConfigurationChanged()
        layout()
        assertEquals(600, row(0).getView<TextView>(R.id.tv_content).maxWidth)
    }
}
