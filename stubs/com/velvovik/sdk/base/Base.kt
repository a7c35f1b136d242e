// Stand-in for the mediation SDK's base helpers (the SDK can't be had here): only the members
// that the adapter calls.
package com.velvovik.sdk.base

import java.util.concurrent.Executors

/** A chain of listeners; root is null when the chain is empty. */
class CASEvent<T> {
    class Node<T>(val listener: T) {
        @Volatile
        var next: Node<T>? = null
    }

    @Volatile
    var root: Node<T>? = null
        private set

    @Synchronized
    fun add(listener: T) {
        var last = root ?: return run { root = Node(listener) }
        while (true) last = last.next ?: break
        last.next = Node(listener)
    }

    @Synchronized
    fun remove(listener: T) {
        if (root?.listener == listener) {
            root = root?.next
            return
        }
        var node = root
        while (node?.next != null && node.next?.listener != listener) node = node.next
        node?.next = node?.next?.next
    }

    inline fun fastForEach(action: (T) -> Unit) {
        var node = root
        while (node != null) {
            action(node.listener)
            node = node.next
        }
    }
}

object CASHandler {
    private val io = Executors.newSingleThreadExecutor { Thread(it, "CAS IO").apply { isDaemon = true } }

    /** The SDK's view of the network; true unless a test clears it. */
    @Volatile
    var networkConnected = true

    fun isNetworkConnected(): Boolean = networkConnected

    /** Runs the task on a background thread. */
    fun postIO(task: Runnable) {
        io.execute(task)
    }
}

object CASAnalytics {
    const val eventNameForCrossPromo = "CrossPromo"
}
