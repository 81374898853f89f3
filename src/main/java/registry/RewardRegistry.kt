package registry

import core.Reward
import java.util.concurrent.ConcurrentHashMap

/** The session's rewards, by id. */
object RewardRegistry {
    val instances = ConcurrentHashMap<String, Reward>()
}
