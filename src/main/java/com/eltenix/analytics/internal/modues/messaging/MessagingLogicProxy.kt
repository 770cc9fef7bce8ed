/*
 * Queues push-notification calls (opened, received, token) on the incoming queue, where each is
 * passed to the messaging logic supplied by initialize. If no logic is set when a queued task
 * runs, an error is logged and the call goes no further.
 */
package com.eltenix.analytics.internal.modues.messaging

import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.queue.QueueManager

/**
 * The MessagingLogicProxy class forwards push notification events to the messaging logic through the incoming queue.
 *
 * @property messagingLogic The logic instance for messaging
 */
internal class MessagingLogicProxy: IMessagingProxy {
    /**
     * Set by initialize, which is not queued, and read only inside queued tasks, so a call queued
     * before initialize can still succeed if initialize runs before that task executes.
     */
    private var messagingLogic: IMessaging? = null

    private fun validateInitialization(method: String) {
        Logger.error("In the $method method an error has occurred: The SDK is not initialized yet!", null)
    }

    override fun initialize(messagingLogic: IMessaging) {
        this.messagingLogic = messagingLogic
    }

    override fun pushOpened(timestamp: Long, pushId: Int, button: String?) {
        QueueManager.runIncoming {
            // The error is logged when messagingLogic is still null at the moment this queued task
            // runs.
            messagingLogic?.pushOpened(timestamp, pushId, button) ?: validateInitialization("pushOpened")
        }
    }

    override fun pushReceive(timestamp: Long, pushId: Int) {
        QueueManager.runIncoming {
            messagingLogic?.pushReceive(timestamp, pushId) ?: validateInitialization("pushReceive")
        }
    }

    override fun pushToken(token: String, isAllowed: Boolean) {
        QueueManager.runIncoming {
            messagingLogic?.pushToken(token, isAllowed) ?: validateInitialization("pushToken")
        }
    }
}
