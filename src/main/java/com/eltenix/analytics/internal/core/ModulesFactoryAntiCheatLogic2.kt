/*
 * A function object whose invoke builds a new AntiCheatLogic from the stored services factory on
 * every call.
 */
package com.eltenix.analytics.internal.core

import com.eltenix.analytics.internal.modues.anticheat.AntiCheatLogic

@Suppress("FunctionName")
internal class ModulesFactoryAntiCheatLogic2(
    private val servicesFactory: IServicesFactory
) : () -> AntiCheatLogic {
    override fun invoke() = AntiCheatLogic(servicesFactory)
}
