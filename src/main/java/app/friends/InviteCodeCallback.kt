/*
 * Callback for invite-code registration that only logs the returned string.
 */
package app.friends

import app.core.AppUtils

class InviteCodeCallback : (Any?) -> Unit {
    override fun invoke(p1: Any?) {
        val s = p1 as String?
        AppUtils.logDebug("ccc onDone registerInviteCode " + s)
    }
}
