/*
 * Queues each user-profile (people) operation on the incoming queue and checks there that
 * initialize has supplied the people logic. Most operations then map a reserved key name to its
 * stored spelling, validate the key and value, and drop keys excluded under "pl" before delegating
 * to the logic. getValue reports its failures by passing null to its completion handler.
 */
package com.eltenix.analytics.internal.modues.people

import com.eltenix.analytics.internal.domain.events.people.PeopleParameter
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.analytics.internal.validator.PeopleValidatorRules
import com.eltenix.analytics.internal.validator.Validator

/**
 *  The `PeopleLogicProxy` class is a wrapper around an object that implements the `IPeopleLogic` interface.
 *  It is used to update the people data in elteNix.
 *
 * @property peopleLogic The object that implements the `IPeopleLogic` interface and provides the actual implementation for the people data update methods.
 */
class PeopleLogicProxy: IPeopleLogicProxy {
    /**
     * Checked when a queued task runs, not when the public method is called.
     */
    private var peopleLogic: IPeopleLogic? = null

    /**
     * Returns the pair to store, or null if the value type does not fit a reserved key,
     * validateSet yields null, or the key is excluded. A key matching a reserved name ignoring
     * case, e.g. "TESTER", is replaced by "tester" first, so both the type check and the exclusion
     * check see the stored spelling.
     */
    private fun validateChanges(key: String, value: PeopleParameter, method: String): PeopleValidatorRules.ValidPeopleParameter? {
        var actualKey = key
        PeopleReservedKeys.contains(key)?.let {
            actualKey = it.value
            //need to check reserved people key type
            if (!PeopleValidatorRules.validateReservedValueType(it, value)) return null
        }
        val parameter = PeopleValidatorRules.validateSet(method, actualKey, value)
        if (Validator.isExcluded("pl", actualKey)) return null
        return parameter
    }

    /**
     * Checks if the eltenix SDK is initialized.
     *
     * @param method The name of the method that is being called.
     *
     * @return True if the SDK is initialized, false otherwise.
     */
    private fun validateInitialization(method: String): Boolean {
        if (peopleLogic == null) {
            Logger.error("In the $method method an error has occurred: The SDK is not initialized yet!")
            return false
        }
        return true
    }

    override fun clearUser(methodName: String) {
        QueueManager.runIncoming {
            // This return leaves only the queued lambda; the public method has already returned to
            // its caller.
            if (!validateInitialization(methodName)) return@runIncoming
            peopleLogic?.clearUser()
        }
    }

    override fun getValue(methodName: String, key: String, completionHandler: (PeopleParameter?) -> Unit) {
        QueueManager.runIncoming {
            // An uninitialized SDK or a rejected key gives the handler null without any call to
            // peopleLogic.
            if (!validateInitialization(methodName)) {
                completionHandler(null)
                return@runIncoming
            }
            val validKey = PeopleValidatorRules.validateKey(methodName, key) ?: run {
                completionHandler(null)
                return@runIncoming
            }
            // also yields the matched enum, which is non-null, so the run branch is taken only
            // when the key is not reserved.
            PeopleReservedKeys.contains(validKey)?.also {
                peopleLogic?.getValue(it.value, completionHandler)
            } ?: run {
                peopleLogic?.getValue(validKey, completionHandler)
            }
        }
    }

    override fun increment(methodName: String, key: String, value: PeopleParameter) {
        QueueManager.runIncoming {
            if (!validateInitialization(methodName)) return@runIncoming
            validateChanges(key, value, methodName)?.also {
                peopleLogic?.increment(it.key, it.peopleParameter)
            }
        }
    }

    override fun initialize(peopleLogic: IPeopleLogic) {
        this.peopleLogic = peopleLogic
    }

    override fun setReservedValue(methodName: String, key: String, value: PeopleParameter) {
        QueueManager.runIncoming {
            if (!validateInitialization(methodName)) return@runIncoming
            // Unlike setValue, the key is neither mapped through PeopleReservedKeys nor
            // type-checked as a reserved value; only validateSet and the exclusion check apply.
            PeopleValidatorRules.validateSet(methodName, key, value)?.also {
                if (!Validator.isExcluded("pl", it.key))
                    peopleLogic?.setValue(it.key, it.peopleParameter)
            }
        }
    }

    override fun setValue(methodName: String, key: String, value: PeopleParameter) {
        QueueManager.runIncoming {
            if (!validateInitialization(methodName)) return@runIncoming
            validateChanges(key, value, methodName)?.also {
                peopleLogic?.setValue(it.key, it.peopleParameter)
            }
        }
    }

    override fun unset(methodName: String, properties: List<String>) {
        QueueManager.runIncoming {
            if (!validateInitialization(methodName)) return@runIncoming
            // Reserved names are rewritten to their stored spelling, e.g. ["Cheater", "age"]
            // becomes ["cheater", "age"]. validateUnset then filters the list, excluded keys are
            // removed, and nothing is sent if none remain.
            val keys = ArrayList<String>()
            properties.forEach {
                PeopleReservedKeys.contains(it)?.also { key ->
                    keys.add(key.value)
                } ?: keys.add(it)
            }
            PeopleValidatorRules.validateUnset(methodName, keys).filter {
                !Validator.isExcluded("pl", it)
            }.also {
                if (it.isNotEmpty()) peopleLogic?.unset(it)
            }
        }
    }
}
