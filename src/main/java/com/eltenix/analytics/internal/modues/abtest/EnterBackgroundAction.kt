/*
 * Forwards the app going to background to the A/B test logic's stopActivity, doing nothing while
 * the proxy holds no logic.
 */
package com.eltenix.analytics.internal.modues.abtest

internal class EnterBackgroundAction(private val proxy: AbTestLogicProxy) : () -> Unit {
    override fun invoke() {
        proxy.abTestLogic?.stopActivity()
    }
}
