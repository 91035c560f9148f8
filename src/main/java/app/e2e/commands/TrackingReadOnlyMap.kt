/*
 * Wraps a step's param map so every read goes to the backing map, while keyed lookups are also
 * remembered; parseDeviceAction reads through it by calling get once per forwarded key.
 */
package app.e2e.commands

/** Read-only view of a step's param map that records every key looked up through [get] or [containsKey]. */
class TrackingReadOnlyMap(private val backing: Map<String, String>) : Map<String, String> {
    /**
     * Insertion-ordered, so keys keep the order of their first lookup, and repeat lookups add
     * nothing.
     */
    private val accessedKeys = LinkedHashSet<String>()

    /**
     * The key is recorded even when it is absent, so failed lookups are remembered too.
     */
    override fun get(key: String): String? {
        accessedKeys += key
        return backing[key]
    }

    override fun containsKey(key: String): Boolean {
        accessedKeys += key
        return backing.containsKey(key)
    }

    override fun isEmpty(): Boolean = backing.isEmpty()

    override fun containsValue(value: String): Boolean = backing.containsValue(value)

    override val size: Int
        get() = backing.size

    /**
     * Reading keys, values or entries records nothing.
     */
    override val keys: Set<String>
        get() = backing.keys

    override val values: Collection<String>
        get() = backing.values

    override val entries: Set<Map.Entry<String, String>>
        get() = backing.entries
}
