/*
 * Lists the reserved people keys and resolves a given key to one of them by a case-insensitive
 * match on the stored name.
 */
package com.eltenix.analytics.internal.modues.people

internal enum class PeopleReservedKeys(val value: String) {
    Cheater("cheater"),
    Tester("tester");

    companion object {
        private val map = values().associateBy(PeopleReservedKeys::value)
        /**
         * Scans every entry because the lookup ignores case; returns null for no match.
         */
        fun contains(key: String): PeopleReservedKeys? = map.entries.firstOrNull {
            it.key.equals(key, ignoreCase = true)
        }?.value
    }
}
