package io.tormera.sdk

import io.tormera.sdk.internal.storage.database.StorableAdvertising

/** A loaded rewarded ad, ready for [TormeraAds.show]. */
class TormeraAd internal constructor(internal val content: StorableAdvertising) {
    val objectId: String get() = content.id
    internal val format: String get() = content.type
}
