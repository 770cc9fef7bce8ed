/*
 * A function object that builds a fresh AbTestLogic on every invoke call. It uses the held
 * services factory, the event controller and the optional remote-config listener.
 */
package com.eltenix.analytics.internal.core

import com.eltenix.analytics.external.abtest.DTDRemoteConfigListener
import com.eltenix.analytics.internal.managers.IEventController
import com.eltenix.analytics.internal.modues.abtest.AbTestLogic

@Suppress("FunctionName")
internal class ModulesFactoryAbTestLogic2(
    private val servicesFactory: IServicesFactory,
    private val eventController: IEventController,
    private val remoteConfigListener: DTDRemoteConfigListener?
) : () -> AbTestLogic {
    /**
     * Each call creates a new instance, and nothing is cached between calls.
     */
    override fun invoke() = AbTestLogic(
        servicesFactory,
        eventController,
        remoteConfigListener
    )
}
