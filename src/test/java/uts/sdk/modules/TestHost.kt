package uts.sdk.modules

import android.os.Looper
import io.dcloud.uts.UTSCallback
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** A host-side JS callback that keeps what arrives; OTA events are JSON, read by type(). */
class EventLog : UTSCallback() {
    val events = CopyOnWriteArrayList<List<Any?>>()

    override fun invoke(vararg args: Any?): Any? {
        println("event: " + args.joinToString(" "))
        events.add(args.toList())
        return null
    }

    fun types(): List<String> = events.map { it[0] as String }

    fun otaTypes(): List<String> = events.map { JSONObject(it[0] as String).getString("type") }

    fun ota(type: String): JSONObject? =
        events.map { JSONObject(it[0] as String) }.lastOrNull { it.getString("type") == type }?.optJSONObject("data")
}

/** Runs the main looper, as the host's UI thread would, until cond holds. */
fun awaitUntil(timeoutMs: Long = 15_000, cond: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!cond()) {
        if (System.currentTimeMillis() > deadline) fail("timed out")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(5)
    }
}
