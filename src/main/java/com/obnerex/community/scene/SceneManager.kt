package com.obnerex.community.scene

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import androidx.transition.Scene
import androidx.transition.TransitionManager

/**
 * The navigation state of one scene flow. Scenes come from its own [SceneDelegateContainer];
 * [onFinish] ends the flow.
 */
class SceneManager(
    layoutInflater: LayoutInflater,
    lifecycleOwner: LifecycleOwner,
    private val sceneRoot: ViewGroup,
    sceneDelegates: Map<Int, SceneDelegate>,
    private val onFinish: () -> Unit,
) : SceneDelegateNavigator {

    private val container = SceneDelegateContainer(this, layoutInflater, lifecycleOwner, sceneRoot, sceneDelegates)

    private val history = ArrayDeque<Int>()

    private var current: Int? = null

    /**
     * Navigation asked for while a scene is being entered or exited (from a delegate's callbacks)
     * waits until that change is done.
     */
    private val pending = ArrayDeque<() -> Unit>()

    private var changing = false

    override fun enter(tag: Int) = navigate {
        val scene = container[tag]
        current?.let {
            history.addLast(it)
            container[it].exit()
        }
        current = tag
        scene.enter()
    }

    override fun go(tag: Int) = navigate {
        val scene = container[tag]
        current?.let { history.addLast(it) }
        current = tag
        transitionTo(scene)
    }

    override fun back() = navigate {
        val previous = history.removeLastOrNull()
        if (previous == null) {
            onFinish()
        } else {
            current = previous
            transitionTo(container[previous])
        }
    }

    override fun finish() = navigate(onFinish)

    private fun transitionTo(scene: Scene) {
        // A transition still waiting for its first frame would make TransitionManager drop this
        // change: end it first.
        TransitionManager.endTransitions(sceneRoot)
        TransitionManager.go(scene)
    }

    private fun navigate(change: () -> Unit) {
        pending.addLast(change)
        if (changing) return
        changing = true
        try {
            while (pending.isNotEmpty()) pending.removeFirst()()
        } finally {
            changing = false
            pending.clear()
        }
    }
}
