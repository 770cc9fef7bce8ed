/*
 * Carries up to three immutable identifier values for a user as a BackendUserData subtype,
 * printing only the non-null ones as tab-indented lines.
 */
package com.eltenix.analytics.internal.backend.repository

data class UserIdentifications(
    val eltenixId: Long? = null,
    val crossPlatformEltenixId: Long? = null,
    val eltenixIdTimestamp: Long? = null
) : BackendUserData() {

    override fun toString(): String {
        val res = StringBuffer()
        eltenixId?.let { res.append("\teltenixId: $it\n") }
        crossPlatformEltenixId?.let { res.append("\tcrossPlatformEltenixId: $it\n") }
        eltenixIdTimestamp?.let { res.append("\teltenixIdTimestamp: $it\n") }
        // All null yields Empty failed.
        return if (res.isEmpty()) "Empty failed" else res.toString()
    }
}
