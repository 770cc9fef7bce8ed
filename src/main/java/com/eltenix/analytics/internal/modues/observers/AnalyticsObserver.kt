package com.eltenix.analytics.internal.modues.observers

import android.os.Handler
import android.os.Looper
import com.eltenix.analytics.external.analytics.DTDIdentifiersListener
import com.eltenix.analytics.internal.queue.QueueManager

/**
 * The AnalyticsObserver class is responsible for receiving events on the user's identifiers and passing them on
 *
 * @property identifiersListener The object of the interface for receiving the eltenix identifier
 * @property initializationCompleteCallback Initialization completion event
 * @property isInitializationFinished Flag that is set to true if the finishInitialization method was called
 * @property logicBroadcaster The object that is responsible for transmitting events from the logic
 */
class AnalyticsObserver: IAnalyticsObserver {
    private var identifiersListener: DTDIdentifiersListener? = null
    private var initializationCompleteCallback: (() -> Unit)? = null
    private var isInitializationFinished = false
    private var logicBroadcaster: ILogicBroadcaster? = null

    private fun notifyFinishInitialization() {
        // The callback always runs on the main thread, even when initialization finishes on a
        // background queue.
        Handler(Looper.getMainLooper()).post {
            initializationCompleteCallback?.invoke()
        }
    }

    private fun prepareCallback() {
        val receiver = logicBroadcaster ?: return
        receiver.setOnBackendIdentifiersUpdate { identifiers ->
            if (identifiers == null || identifiers == 0L) return@setOnBackendIdentifiersUpdate
            identifiersListener?.didReceiveEltenixId(identifiers)
        }
    }

    override fun addIdentifiersListener(identifiersListener: DTDIdentifiersListener?) {
        QueueManager.runIncoming {
            this.identifiersListener = identifiersListener
            // Forcing an update makes the broadcaster resend the current identifiers, so a
            // listener added late still receives them.
            logicBroadcaster?.forceUpdate()
        }
    }

    override fun addLogicReceiver(logicBroadcaster: ILogicBroadcaster) {
        this.logicBroadcaster = logicBroadcaster
        prepareCallback()
    }

    override fun finishInitialization() {
        isInitializationFinished = true
        notifyFinishInitialization()
    }

    override fun setInitializationCallBack(callback: (() -> Unit)?) {
        initializationCompleteCallback = callback
        // A callback set after initialization finished is invoked at once instead of waiting for
        // an event that already happened.
        if (isInitializationFinished)
            notifyFinishInitialization()
    }
}
