package com.obnerex.community.scene

/**
 * Navigation within a scene flow, by scene tag.
 */
interface SceneDelegateNavigator {
    /** Shows the scene at once. */
    fun enter(tag: Int)

    /** Moves to the scene with a transition. */
    fun go(tag: Int)

    /** Returns to the previous scene, or ends the flow when there is none. */
    fun back()

    /** Ends the flow. */
    fun finish()
}
