// Stand-in for the data-binding runtime's base class (androidx.databinding), which no registry here
// serves: the root view of a binding and the lifecycle owner that its live data follows.
package androidx.databinding

import android.view.View
import androidx.lifecycle.LifecycleOwner

abstract class ViewDataBinding protected constructor(val root: View) {
    var lifecycleOwner: LifecycleOwner? = null
}
