/*
 * A function object that builds a new PeopleLogic from the held services factory each time it is
 * invoked.
 */
package com.eltenix.analytics.internal.core

import com.eltenix.analytics.internal.modues.people.PeopleLogic

@Suppress("FunctionName")
internal class ModulesFactoryPeopleLogic2(private val servicesFactory: IServicesFactory) : () -> PeopleLogic {
    override fun invoke() = PeopleLogic(servicesFactory)
}
