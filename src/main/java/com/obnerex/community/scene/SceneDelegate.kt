package com.obnerex.community.scene

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.ViewDataBinding

abstract class SceneDelegate: SceneDelegateNavigator {

    /**
     * Assigned by SceneDelegateContainer before onBind runs, so navigation calls made any earlier
     * throw UninitializedPropertyAccessException.
     */
    internal lateinit var sceneManager: SceneManager

    /**
     * Called when the scene is entered. The base implementation does nothing.
     */
    open fun onEnter() {}

    /**
     * Called when the scene is exited. The base implementation does nothing.
     */
    open fun onExit() {}

    /**
     * Abstract method which must be overridden. This method is where you are expected to set up
     * your layout for the current scene and bind your view model.
     *
     * @param layoutInflater The layout inflater to use.
     * @param sceneRoot The scene root which can be used when building your view hierarchy.
     */
    abstract fun onBind(layoutInflater: LayoutInflater, sceneRoot: ViewGroup): ViewDataBinding

    /**
     * Navigation is forwarded to the shared scene manager, so delegates never hold their own
     * navigation state.
     */
    override fun enter(tag: Int) {
        sceneManager.enter(tag)
    }

    override fun go(tag: Int) {
        sceneManager.go(tag)
    }

    override fun back() {
        sceneManager.back()
    }

    override fun finish() {
        sceneManager.finish()
    }
}
