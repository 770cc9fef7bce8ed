/*
 * Takes a received RemoteConfig through setup. It notifies the logic, stops the config task,
 * applies the config and experiments if needed, and rebuilds the experiment and audience state. It
 * then starts an experiment search only when no experiment marker can be loaded.
 */
package com.eltenix.analytics.internal.modues.abtest

import com.eltenix.analytics.internal.backend.repository.RemoteConfig

internal class PrepareBackendCallback(
    private val abTestLogic: AbTestLogic,
    private val config: RemoteConfig
) : () -> Unit {

    override fun invoke() {
        // The flag is true only when the config lists no experiments and no experiments are
        // active.
        abTestLogic.configReceivedNotification(
            config.abExperiments.none()
                    && !abTestLogic.suitableExpService.hasActiveExperiments()
        )
        abTestLogic.taskService.configTask.stopTask()
        val version = abTestLogic.remoteConfigService.getAbTestsProjectVersion()
        val hasTestExperiment =
            config.abExperiments.find { experiment -> experiment.isTesting } != null
        // The config is applied when the project version changed or a testing experiment is present
        if (version != null) {
            if (version != config.version || hasTestExperiment) {
                abTestLogic.remoteConfigService.applyRemoteConfig(config)
                abTestLogic.remoteConfigService.applyExperiments(config.abExperiments)
            }
        } else {
            // With no stored project version, the config is always applied.
            abTestLogic.remoteConfigService.applyRemoteConfig(config)
            abTestLogic.remoteConfigService.applyExperiments(config.abExperiments)
        }
        // This runs whether or not the config was applied just now.
        abTestLogic.remoteConfigService.createExperimentState()
        abTestLogic.updateAudienceState(null)
        // A loaded marker means an experiment is already chosen, so the search is skipped.
        if (abTestLogic.involvedExpService.tryLoadExperimentMarker() == null) {
            abTestLogic.searchSuitableExperiment(null)
        }
    }
}
