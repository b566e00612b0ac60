package com.garrelia.core.readers

/**
 * What one pass through the registry (`/v1/sync`) took in and sent out.
 *
 * @property sent the records this pass offered the server (the dirty set).
 * @property taken the foreign records this device actually fetched.
 * @property full `taken` reached the fetch limit, so the registry may hold
 * more, or newer, that this pass never saw.
 * @property waitingFor what this pass is still waiting for. Empty means nothing
 * is waiting.
 * @property wordsHeldBack whether words were held back this pass.
 */
data class PlaceSyncOutcome(
	val sent: Int,
	val taken: Int,
	val full: Boolean,
	val waitingFor: List<String>,
	val wordsHeldBack: Boolean)
