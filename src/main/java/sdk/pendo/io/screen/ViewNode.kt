package sdk.pendo.io.screen

import android.view.View
import java.lang.ref.WeakReference

/** A view in a captured tree, held weakly, with the child nodes kept for it. */
internal class ViewNode(view: View) {
    private val viewRef = WeakReference(view)
    private val children = mutableListOf<ViewNode>()

    fun getView(): View? = viewRef.get()

    fun getChildren(): MutableList<ViewNode> = children

    fun addChild(child: ViewNode) {
        children.add(child)
    }
}
