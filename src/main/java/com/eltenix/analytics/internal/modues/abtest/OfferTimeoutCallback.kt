/*
 * Runs when the offer wait fires, as long as there are suitable experiments. While the activation
 * timeout is still valid, it asks for backend offers again. Once the timeout has lapsed and the
 * app is in the foreground, it reports a failure, marks the suitable experiments processed and
 * restarts the search.
 */
package com.eltenix.analytics.internal.modues.abtest

import com.eltenix.analytics.external.abtest.DTDRemoteConfigChangeResult
import com.eltenix.analytics.internal.logger.Logger

internal class OfferTimeoutCallback(private val abTestLogic: AbTestLogic) : () -> Unit {
    override fun invoke() {
        val suitableExperiments = abTestLogic.suitableExpService.getSuitableExperiments()
        // With no suitable experiments, there is nothing to wait for and the call returns.
        if (suitableExperiments.isEmpty()) {
            return
        }
        if (abTestLogic.taskService.activationTask.isTimeoutValid()) {
            abTestLogic.abTestConfigService.receiveAbBackendOffers()
        } else if (abTestLogic.isApplicationForeground) {
            val error = Exception(
                "[A/B-Test Module] Offer from eltenix not received within the allotted ${
                    abTestLogic.taskService.activationTask.holdUpTime
                } seconds"
            )
            abTestLogic.remoteConfigListener?.onChanged(
                DTDRemoteConfigChangeResult.Failure,
                error
            )
            abTestLogic.suitableExpService.markAsProcessed(suitableExperiments)
            Logger.info("[A/B-Test Module] Suitable experiments [${suitableExperiments}] marked as refused")
            abTestLogic.restartSearchExperiment()
        }
    }
}
