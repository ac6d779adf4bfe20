/*
 * Drives SceneManager over three text scenes inside a real activity. Enter, go, back and finish
 * are checked against the text shown in the root, the order of enter and exit callbacks, how often
 * each scene binds and how often the flow finishes.
 */
package com.obnerex.community.scene

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

private class TextBinding(root: View) : ViewDataBinding(root)

/**
 * Each scene records its callbacks in the shared list. entered runs after the record, with the
 * scene as receiver, so a scene can navigate from onEnter.
 */
private class TextScene(val text: String, val calls: MutableList<String>, val entered: SceneDelegate.() -> Unit = {}) : SceneDelegate() {
    // Counts onBind calls, which shows that a scene's view is built once and then reused.
    var binds = 0

    override fun onBind(layoutInflater: LayoutInflater, sceneRoot: ViewGroup): ViewDataBinding {
        binds++
        return TextBinding(TextView(sceneRoot.context).also { it.text = text })
    }

    override fun onEnter() {
        calls += "enter $text"
        entered()
    }

    override fun onExit() {
        calls += "exit $text"
    }
}

@RunWith(RobolectricTestRunner::class)
class SceneManagerTest {
    private val calls = mutableListOf<String>()
    private var finished = 0
    private val a = TextScene("A", calls)
    private val b = TextScene("B", calls)
    /**
     * Scene C moves on to tag 2 as soon as it is entered.
     */
    private val c = TextScene("C", calls) { go(2) }
    private lateinit var root: FrameLayout
    private lateinit var manager: SceneManager

    @Before
    fun setUp() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        root = FrameLayout(activity).also(activity::setContentView)
        // Tags 1, 2 and 3 map to A, B and C. onFinish only counts, so the finished flow can be
        // asserted.
        manager = SceneManager(activity.layoutInflater, activity, root, mapOf(1 to a, 2 to b, 3 to c)) { finished++ }
    }

    private fun shown() = (root.getChildAt(0) as TextView).text.toString()

    @Test
    fun aFlowIsEnteredMovedForwardAndBackThenFinished() {
        manager.enter(1)
        assertEquals("A", shown())
        manager.go(2)
        assertEquals("B", shown())
        manager.back()
        assertEquals("A", shown())
        // Each move exits the scene on screen before the next one enters, and back re-enters A.
        assertEquals(listOf("enter A", "exit A", "enter B", "exit B", "enter A"), calls)
        assertEquals(1 to 1, a.binds to b.binds)
        manager.back()
        // The history is empty once the flow is back at A, so this back ends the flow.
        assertEquals(1, finished)
        manager.finish()
        assertEquals(2, finished)
    }

    @Test
    fun aDelegateCanNavigateFromItsCallbacks() {
        manager.enter(1)
        manager.go(3)
        assertEquals("B", shown())
        // C's go(2) is queued while C is being entered and runs only after that change is done.
        // That is why C's enter is recorded before its exit.
        assertEquals(listOf("enter A", "exit A", "enter C", "exit C", "enter B"), calls)
    }

    @Test
    fun anUnknownTagThrows() {
        // The scene lookup is the first step of go, so the failure leaves the history and the
        // current scene untouched.
        val error = assertThrows(IllegalStateException::class.java) { manager.go(9) }
        assertTrue(error.message!!.startsWith("No scene found for tag"))
    }
}
