/*
 * Forwards the app coming to foreground to the A/B test logic's startActivity, doing nothing while
 * the proxy holds no logic.
 */
package com.eltenix.analytics.internal.modues.abtest

internal class EnterForegroundAction(private val proxy: AbTestLogicProxy) : () -> Unit {
    override fun invoke() {
        proxy.abTestLogic?.startActivity()
    }
}
