/*
 * A function object whose invoke builds a new MessagingLogic from the stored services factory on
 * every call.
 */
package com.eltenix.analytics.internal.core

import com.eltenix.analytics.internal.modues.messaging.MessagingLogic

@Suppress("FunctionName")
internal class ModulesFactoryMessagingLogic2(
    private val servicesFactory: IServicesFactory
) : () -> MessagingLogic {
    override fun invoke() = MessagingLogic(servicesFactory)
}
