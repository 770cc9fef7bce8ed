/*
 * Holds optional per-user values, each a nullable var defaulting to null, with a toString that
 * prints only the set ones.
 */
package com.eltenix.analytics.internal.backend.repository

data class UserData(
    var created: Long? = null,
    var isNewUser: Boolean? = null,
    var firstVersion: String? = null,
    var payingCapacity: Long? = null,
    var paymentsCount:  Long? = null,
    var paymentsSum: Double? = null,
    var sbsPaymentsCount:  Long? = null,
    var sbsPaymentsSum: Double? = null,
    var sbsStatus: Long? = null,
    var channel: Long? = null,
    var campaign: Long? = null
) : BackendUserData() {

    /**
     * Each non-null field adds one tab-indented line in declaration order, so created = 5 alone
     * gives a tab, created: 5 and a newline.
     */
    override fun toString(): String {
        val res = StringBuffer()
        created?.let { res.append("\tcreated: $it\n") }
        isNewUser?.let { res.append("\tisNewUser: $it\n") }
        firstVersion?.let { res.append("\tfirstVersion: $it\n") }
        payingCapacity?.let { res.append("\tpayingCapacity: $it\n") }
        paymentsCount?.let { res.append("\tpaymentsCount: $it\n") }
        paymentsSum?.let { res.append("\tpaymentsSum: $it\n") }
        // The sbs fields print under subscription-prefixed labels, not their property names.
        sbsPaymentsCount?.let { res.append("\tsubscriptionPaymentsCount: $it\n") }
        sbsPaymentsSum?.let { res.append("\tsubscriptionPaymentsSum: $it\n") }
        sbsStatus?.let { res.append("\tsubscriptionStatus: $it\n") }
        channel?.let { res.append("\tchannel: $it\n") }
        campaign?.let { res.append("\tcampaign: $it\n") }
        // With every field null the fixed text Empty failed is returned instead.
        return if (res.isEmpty()) "Empty failed" else res.toString()
    }
}
