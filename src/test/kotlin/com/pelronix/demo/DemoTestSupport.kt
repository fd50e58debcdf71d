package com.pelronix.demo

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.pelronix.stubs.keystore.AndroidKeyStoreStandIn
import com.pelronix.stubs.server.BusinessRoutes
import java.time.Duration
import java.util.concurrent.atomic.AtomicLong
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Tests of the demo as Android starts it: the stand-ins running, DemoApplication from the manifest, then DemoActivity. */
@RunWith(RobolectricTestRunner::class)
abstract class DemoTest {
    val app get() = RuntimeEnvironment.getApplication() as DemoApplication

    fun launch(): DemoActivity {
        AndroidKeyStoreStandIn.install()
        BusinessRoutes.start()
        return Robolectric.buildActivity(DemoActivity::class.java).setup().get()
    }

    /** A launched demo signed in through its sign-in page with a new phone number. */
    fun signedIn(phone: String = phone()): DemoActivity = launch().also { it.signIn(phone) }

    /** The call kit's native bridge owns the process: each test's session lets it go. */
    @After
    fun closeCalls() {
        var closed = false
        app.session.calls.close { closed = true }
        settle { closed }
    }
}

private val phones = AtomicLong(System.currentTimeMillis() % 10_000_000)

/** A phone number no other test has used. */
fun phone() = "139" + phones.incrementAndGet().toString().padStart(8, '0')

/** Runs the main looper (with its delayed tasks) until done holds: the stand-ins answer on their own threads. */
fun settle(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "timed out; last toast: ${ShadowToast.getTextOfLatestToast()}" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(3)
    }
}

fun View.all(): Sequence<View> = sequenceOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { g.getChildAt(it).all() } } ?: emptySequence())

/** The shown views labelled (by text or content description) label. */
fun Activity.labelled(label: String) = window.decorView.all().filter {
    it.isShown && (it.contentDescription?.toString() == label || (it is TextView && it.text.toString() == label))
}

fun Activity.find(label: String): View? = labelled(label).firstOrNull()

/** The nearest ancestor that takes the click (a list row, a settings row, the banner's body). */
fun View.clickable(): View? = if (hasOnClickListeners() || isLongClickable) this else (parent as? View)?.clickable()

/** Clicks the first control labelled label (or the row around it). */
fun Activity.tap(label: String) {
    settle { labelled(label).any { it.clickable() != null } }
    labelled(label).firstNotNullOf { it.clickable() }.performClick()
}

inline fun <reified T : View> Activity.shown(): List<T> = window.decorView.all().filterIsInstance<T>().filter { it.isShown }.toList()

/** Signs in through the sign-in page: phone, the SMS code the stand-in sent it, the agreement, 登录. */
fun DemoActivity.signIn(phone: String) {
    settle { find("登录") != null }
    shown<EditText>()[0].setText(phone)
    BusinessRoutes.inbox.remove(phone)
    tap("获取验证码")
    settle { BusinessRoutes.inbox[phone] != null }
    shown<EditText>()[1].setText(BusinessRoutes.inbox[phone])
    shown<DemoAuthCheckView>().single().takeUnless { it.isChecked }?.performClick()
    tap("登录")
    settle { find("个人资料") != null || find("我") != null }
}
