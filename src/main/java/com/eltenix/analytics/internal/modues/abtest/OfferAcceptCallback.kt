/*
 * Handles the server's answer to an experiment offer. An empty involved list is treated as a
 * refusal: the listener gets a failure, the suitable experiments are marked refused, and the
 * search restarts. Otherwise, while the activation timeout is still valid, the first involved
 * experiment becomes an ExperimentMarker that is cached and then intersected with parameters. Once
 * the timeout has lapsed, the offer is failed only while the app is in the foreground.
 */
package com.eltenix.analytics.internal.modues.abtest

import com.eltenix.analytics.external.abtest.DTDRemoteConfigChangeResult
import com.eltenix.analytics.internal.backend.repository.InvolvedExperiment
import com.eltenix.analytics.internal.domain.events.abTests.ExperimentMarker
import com.eltenix.analytics.internal.domain.events.abTests.SuitableExperiments
import com.eltenix.analytics.internal.logger.Logger

internal class OfferAcceptCallback(
    private val involvedExp: List<InvolvedExperiment>,
    private val abTestLogic: AbTestLogic,
    private val suitableExp: SuitableExperiments
) : () -> Unit {
    override fun invoke() {
        // The refusal branch stops the activation task before restarting the search, so the old
        // wait cannot fire against the new search.
        if (involvedExp.isEmpty()) {
            val error = Exception("[A/B-Test Module] Server refused to conduct the experiment")
            abTestLogic.remoteConfigListener?.onChanged(
                DTDRemoteConfigChangeResult.Failure,
                error
            )
            abTestLogic.taskService.activationTask.stopTask()
            abTestLogic.remoteConfigService.markAsRefused(suitableExp.suitableExperiments)
            abTestLogic.restartSearchExperiment()
            Logger.error("[A/B-Test Module] Suitable experiments [${suitableExp.suitableExperiments}] marked as refused")
            return
        }
        if (abTestLogic.taskService.activationTask.isTimeoutValid()) {
            // Only the first involved experiment is used; any others in the list are ignored.
            involvedExp.firstOrNull().also { experiment ->
                if (experiment == null) {
                    // This leaves only the also block, which here ends invoke.
                    return@also
                }
                val marker = ExperimentMarker(experiment.id, experiment.group)
                Logger.info("[A/B-Test Module] Offer accept experiment id:[${experiment.id}] group:[${experiment.group}]")
                // The marker is cached before the intersection is attempted.
                abTestLogic.involvedExpService.cacheExperimentMarker(marker)
                abTestLogic.tryIntersectionParameters(marker)
            }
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
            // Unlike the refusal branch, this marks the experiments through suitableExpService and
            // does not stop the activation task.
            abTestLogic.suitableExpService.markAsProcessed(suitableExp.suitableExperiments)
            Logger.info("[A/B-Test Module] Suitable experiments [${suitableExp.suitableExperiments}] marked as refused")
            abTestLogic.restartSearchExperiment()
        }
    }
}
