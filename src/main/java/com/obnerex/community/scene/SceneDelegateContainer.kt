package com.obnerex.community.scene

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import androidx.transition.Scene
import com.obnerex.community.R

class SceneDelegateContainer(
    private val sceneManager: SceneManager,
    private val layoutInflater: LayoutInflater,
    private val lifecycleOwner: LifecycleOwner,
    private val sceneRoot: ViewGroup,
    private val sceneDelegates: Map<Int, SceneDelegate>,
) {

    /**
     * Each tag's delegate is bound only once, and later lookups return the same cached Scene.
     */
    private val scenes = mutableMapOf<Int, Scene>()

    /**
     * Generates and returns a [Scene] for the given tag.
     *
     * Looks up the SceneDelegate for the provided tag and calls [SceneDelegate.onBind]. The
     * lifecycle for the scene's view is bound to [lifecycleOwner].
     *
     * Associates [SceneDelegate.onEnter] and [SceneDelegate.onExit] with the scene's enter and
     * exit actions, respectively.
     *
     * Tags the scene's root view with [tag].
     *
     * @param tag The unique identifier for the scene to get.
     */
    operator fun get(tag: Int): Scene {
        return scenes.getOrPut(tag) {
            // A tag with no registered delegate throws IllegalStateException instead of producing
            // an empty scene.
            val sceneDelegate = checkNotNull(sceneDelegates[tag]) { "No scene found for tag: $tag" }
            // Set before onBind so the delegate can already navigate while building its views.
            sceneDelegate.sceneManager = sceneManager
            val binding = sceneDelegate.onBind(layoutInflater, sceneRoot)
            // Lets data-bound LiveData update the views only while the owner is active.
            binding.lifecycleOwner = lifecycleOwner
            Scene(sceneRoot, binding.root).apply {
                sceneRoot.setTag(R.id.scene_delegate_manager_tag, tag)
                setEnterAction {
                    sceneDelegate.onEnter()
                }
                setExitAction {
                    sceneDelegate.onExit()
                }
            }
        }
    }
}
