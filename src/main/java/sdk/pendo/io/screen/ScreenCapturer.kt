/*
 * Captures the view hierarchy under each given root view as JSON elements, while collecting texts
 * and identifiers into shared arrays. For each root, buildViewNode first mirrors the views into a
 * ViewNode tree, leaving out views that shouldSkipView rejects. prepareNode then runs on the main
 * thread: it waits on ChildIndexHelper for each view and removes children whose views
 * isViewIgnored flags. Finally serializeViewNode walks the pruned tree and writes each node's JSON
 * into the array chosen for it. The steps must run in this order, since serialization sees only
 * the children left after pruning.
 */
package sdk.pendo.io.screen

import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.ViewPager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import sdk.pendo.io.views.ChildIndexHelper

internal class ScreenCapturer (
    fragmentsInfoList: ArrayList<FragmentInfo>,
    viewPagerOnPageSelectedListener: ViewPager.OnPageChangeListener?,
    isRespondToScrollChangeEventsForScreenId: Boolean,
    includeNestedText: Boolean,
    includeText: Boolean,
    isForCapture: Boolean
    ): CaptureBase(fragmentsInfoList,viewPagerOnPageSelectedListener,isRespondToScrollChangeEventsForScreenId,includeNestedText,includeText,isForCapture) {


    override suspend fun captureScreen(
        rootViews: Set<View>,
        accumulatedTextsJsonArray: JSONArray,
        accumulatedIdentifiersJsonArray: JSONArray,
        specialElementsJsonArray: JSONArray,
        currentScreenId: String
    ) {
        // Each root gets a new discovery set, so the duplicate check in buildViewNode applies only
        // within one root's tree.
        rootViews.forEach { rootView ->
            captureViewTree(rootView, mutableSetOf(), specialElementsJsonArray, accumulatedTextsJsonArray,
                accumulatedIdentifiersJsonArray, currentScreenId)
        }
    }

    /**
     * Builds a ViewNode tree from the root view, then serializes
     * it to JSON (Pass 1: discover children, Pass 2: serialize to JSON).
     */
    private suspend fun captureViewTree(
        rootView: View,
        discoverySet: MutableSet<View>,
        specialElementsJsonArray: JSONArray,
        accumulatedTextsJsonArray: JSONArray,
        accumulatedIdentifiersJsonArray: JSONArray,
        currentScreenId: String
    ) {
        // Pass 1: Build ViewNode tree (discover children)
        val viewNode = buildViewNode(rootView, discoverySet) ?: return
        // Prepare the views and drop ignored children on the main thread
        withContext(Dispatchers.Main.immediate) {
            // Main.immediate runs the block at once when already on the main thread, instead of
            // dispatching it again.
            prepareNode(viewNode)
        }
        // Pass 2: Serialize ViewNode tree to JSON
        serializeViewNode(
            viewNode,
            discoverySet,
            specialElementsJsonArray,
            accumulatedTextsJsonArray,
            accumulatedIdentifiersJsonArray,
            currentScreenId)
    }

    private suspend fun prepareNode(pendoViewNode: ViewNode) {
        val itemView = pendoViewNode.getView() ?: return

        ChildIndexHelper.awaitView(itemView)

        // When the root view itself is ignored, the method returns before pruning, and its
        // children stay in the tree.
        if (isViewIgnored(itemView)) return
        pruneIgnoredNodes(pendoViewNode)
    }

    private suspend fun pruneIgnoredNodes(pendoViewNode: ViewNode) {
        // An explicit iterator lets ignored children be removed from the node's children while
        // walking them; the recursion then prunes grandchildren at any depth.
        val children = pendoViewNode.getChildren().iterator()

        while (children.hasNext()){

            val itemChildNode = children.next()
            val itemView = itemChildNode.getView() ?: continue

            ChildIndexHelper.awaitView(itemView)
            if (isViewIgnored(itemView)) {
                children.remove()
            }
            pruneIgnoredNodes(itemChildNode)
        }
    }


    private fun buildViewNode(view: View, discoverySet: MutableSet<View>): ViewNode? {

        // Skipped views are not added to the discovery set, and the caller leaves them out of the
        // parent's children.
        if (shouldSkipView(view)) return null // null means Ignore

        val pendoViewNode = ViewNode(view)
        // The view is marked before its children are visited, so a view reached again during this
        // walk is not built twice.
        discoverySet.add(view)

        if (view is ViewGroup && view.childCount > 0) {
            for (i in ChildIndexHelper.childIndexRange(view)) {
                val childView = view.getChildAt(i)
                if (!discoverySet.contains(childView)) {
                    val childNode = buildViewNode(childView, discoverySet)
                    if (childNode != null) {
                        pendoViewNode.addChild(childNode)
                    }
                }
            }
        }
        return pendoViewNode
    }

    private suspend fun serializeViewNode(
        viewNode: ViewNode,
        discoverySet: MutableSet<View>,
        specialElementsJsonArray: JSONArray,
        accumulatedTextsJsonArray: JSONArray,
        accumulatedIdentifiersJsonArray: JSONArray,
        currentScreenId: String
    ) {
        // Texts and identifiers are collected before the children are visited, so the shared
        // arrays fill in pre-order.
        val view = viewNode.getView() ?: return
        collectTextsAndIdentifiers(view, accumulatedTextsJsonArray, accumulatedIdentifiersJsonArray, currentScreenId)
        val jsonObject = JSONObject()

        fillViewJson(view, jsonObject)

        if (view is ViewGroup) {

            val childElementsJsonArray = JSONArray()// Separate JSONArray for this node's children
            val children = viewNode.getChildren()
            for (pendoViewNode in children) {
                // getAccumulatedElementsJsonArray picks each child's target array from this node's
                // object, its own child array and the array passed in by the parent.
                val accumulatedElementsJsonArray = getAccumulatedElementsJsonArray( jsonObject, childElementsJsonArray, specialElementsJsonArray)
                serializeViewNode(
                    pendoViewNode,
                    discoverySet,
                    accumulatedElementsJsonArray,
                    accumulatedTextsJsonArray,
                    accumulatedIdentifiersJsonArray,
                    currentScreenId)
            }
            putChildElements(childElementsJsonArray, jsonObject)
            // This node's object goes into the parent's array only after all of its children are
            // serialized.
            addElement(jsonObject, specialElementsJsonArray)

        } else {
            addElement(jsonObject, specialElementsJsonArray)
        }

    }
}
