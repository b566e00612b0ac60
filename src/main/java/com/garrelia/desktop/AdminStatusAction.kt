/*
 * Sets or clears a reader's admin status in a club through the controller's client.
 */
package com.garrelia.desktop

import com.garrelia.core.readers.ReadersClub

private suspend fun ReadersController.adminStatusAction(readerId: Int, club: ReadersClub, admin: Boolean) {
    client.setAdminStatus(readerId, club.id, admin)
}
