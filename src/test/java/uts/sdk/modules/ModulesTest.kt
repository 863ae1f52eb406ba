/*
 * Checks under Robolectric how the module's JS-facing calls behave on Android: opening an external
 * URL and terminating the app both answer false, and the microphone check requests RECORD_AUDIO
 * and turns the user's answer into a message string. setUp gives each test a fresh resumed
 * Activity and registers it and the Application with UTSAndroid. askMic sends one request, then
 * pauses the Activity, applies the answer and resumes it before awaiting the result. A granted
 * permission gives an empty string, and a denial gives a message chosen by the rationale flag.
 */
package uts.sdk.modules

import android.Manifest
import android.app.Activity
import android.app.Application
import io.dcloud.uts.UTSAndroid
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import uts.sdk.modules.shashiAliyunIsi.MIC_DENIED_MSG
import uts.sdk.modules.shashiAliyunIsi.MIC_NEED_SETTINGS_MSG
import uts.sdk.modules.shashiAliyunIsi.cachedUniActivity
import uts.sdk.modules.shashiAliyunIsi.shashiNuiEnsureMicPermissionByJs
import uts.sdk.modules.shashiOpenUrl.shashiOpenExternalUrlByJs
import uts.sdk.modules.shashiOpenUrl.shashiTerminateAppByJs

@RunWith(RobolectricTestRunner::class)
class ModulesTest {
    private lateinit var controller: ActivityController<Activity>
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        controller = Robolectric.buildActivity(Activity::class.java).setup()
        UTSAndroid.setAppContext(app)
        UTSAndroid.setUniActivity(controller.get())
        // cachedUniActivity is a top-level property, so it keeps its value between tests; clearing
        // it makes each test resolve the Activity registered on the line above, or none when a
        // test sets null.
        cachedUniActivity = null
    }

    @Test
    fun openUrlAndTerminateAreDeclined() = runBlocking {
        assertFalse(shashiOpenExternalUrlByJs("https://example.com").await())
        assertFalse(shashiTerminateAppByJs())
    }

    /** The system dialog pauses the activity; its answer is read once it resumes. */
    private fun askMic(answer: () -> Unit): String = runBlocking {
        // The deferred result is awaited only at the end, after the answer has been applied
        // through pause and resume.
        val result = shashiNuiEnsureMicPermissionByJs(false)
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(controller.get()).lastRequestedPermission.requestedPermissions[0])
        controller.pause()
        answer()
        controller.resume()
        result.await()
    }

    @Test
    fun micPermissionGrantedOnRequest() {
        assertEquals("", askMic { shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO) })
        // A second call, made once the permission is held, must also give the empty string.
        assertEquals("", runBlocking { shashiNuiEnsureMicPermissionByJs(false).await() })
    }

    @Test
    fun micPermissionRefused() {
        // The rationale flag picks the denial message: true gives MIC_DENIED_MSG, and false gives
        // MIC_NEED_SETTINGS_MSG.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true)
        assertEquals(MIC_DENIED_MSG, askMic { shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO) })
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, false)
        assertEquals(MIC_NEED_SETTINGS_MSG, askMic { shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO) })
    }

    @Test
    fun micPermissionWithoutActivity() = runBlocking {
        UTSAndroid.setUniActivity(null)
        assertEquals("无法获取 Activity", shashiNuiEnsureMicPermissionByJs(false).await())
    }
}
