package app.zaldetec.android

import android.app.Activity
import android.app.Application
import android.app.job.JobScheduler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Runs under Robolectric with a new Health Connect stand-in and user's server per test, and
 *  reads and works the Compose screens through their semantics. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    val app: Application get() = RuntimeEnvironment.getApplication()
    val prefs get() = Prefs(app)
    val jobs get() = app.getSystemService(JobScheduler::class.java)!!.allPendingJobs
    lateinit var server: UserServer

    @Before fun startStandIns() {
        ShadowHealthConnect.reset()
        server = UserServer()
    }

    // Compose's main dispatcher outlives the test; work left in the looper, which Robolectric
    // clears, would keep it from dispatching in the next test.
    @After fun finish() {
        idle()
        server.close()
    }

    /** Runs the main looper until [done] holds, while background work goes on. */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            idle()
            Thread.sleep(10)
        }
    }

    private fun View.root(): RootForTest? =
        this as? RootForTest ?: (this as? ViewGroup)?.let { g ->
            (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).root() }
        }

    /** Runs the main looper over the next few Compose frames. */
    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    private fun nodes(activity: Activity): List<SemanticsNode> {
        idle()
        return activity.window.decorView.root()!!.semanticsOwner.getAllSemanticsNodes(true)
    }

    private fun SemanticsNode.texts() =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    fun texts(activity: Activity) = nodes(activity).flatMap { it.texts() }

    fun click(activity: Activity, text: String) = nodes(activity)
        .first { text in it.texts() && SemanticsActions.OnClick in it.config }
        .config[SemanticsActions.OnClick].action!!()

    /** Types into the screen's one text field. */
    fun type(activity: Activity, text: String) = nodes(activity)
        .first { SemanticsActions.SetText in it.config }
        .config[SemanticsActions.SetText].action!!(AnnotatedString(text))
}
