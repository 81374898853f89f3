package registry

import io.tormera.sdk.TormeraAd
import java.util.concurrent.ConcurrentHashMap

/** The ads loaded in this process, by id. */
object AdRegistry {
    val instances = ConcurrentHashMap<String, TormeraAd>()
}
