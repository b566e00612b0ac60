/*
 * Withdraws a club request and pops the last navigation item only when withdrawRequest returns
 * true.
 */
package com.garrelia.desktop

import com.garrelia.core.readers.ReadersClubRequest

private suspend fun ReadersRepository.retryRequest(request: ReadersClubRequest, action: NavigationState) {
    if (withdrawRequest(request)) {
        action.removeLastItem()
    }
}
