/*
 * Implements SharedPreferences over an insertion-ordered in-memory map, with every read, commit
 * and listener change synchronized on the instance. Each editor stages puts and removals in its
 * own map. Only commit applies them, and it notifies registered listeners after releasing the
 * lock; apply() just commits synchronously. Nothing reaches disk, so values last only as long as
 * this object.
 */
package local.meeting.nativecheck

import android.content.SharedPreferences

internal class MemoryChatPreferences : SharedPreferences {
    private val map = LinkedHashMap<String, Any?>(); private val listeners = LinkedHashSet<SharedPreferences.OnSharedPreferenceChangeListener>()
    override fun getAll(): Map<String, *> = synchronized(this) { map.toMap() }
    /**
     * The casts throw ClassCastException when the key holds another type. The default is returned
     * only for absent keys, because commit never stores null.
     */
    override fun getString(key: String?, default: String?) = synchronized(this) { map[key] as String? ?: default }
    /**
     * Returns a fresh mutable copy, so callers cannot change the stored set.
     */
    override fun getStringSet(key: String?, default: MutableSet<String>?) = synchronized(this) { (map[key] as Set<String>?)?.toMutableSet() ?: default }
    override fun getInt(key: String?, default: Int) = synchronized(this) { map[key] as Int? ?: default }
    override fun getLong(key: String?, default: Long) = synchronized(this) { map[key] as Long? ?: default }
    override fun getFloat(key: String?, default: Float) = synchronized(this) { map[key] as Float? ?: default }
    override fun getBoolean(key: String?, default: Boolean) = synchronized(this) { map[key] as Boolean? ?: default }
    override fun contains(key: String?) = synchronized(this) { map.containsKey(key) }
    override fun edit(): SharedPreferences.Editor = object : SharedPreferences.Editor {
        // A null value in edits marks a removal. clear is kept as a flag rather than by emptying
        // edits, so puts staged before clear() still apply.
        val edits = LinkedHashMap<String, Any?>(); var clear = false
        override fun putString(key: String, value: String?) = apply { edits[key] = value }
        // Copies the caller's set, so later changes to it do not alter the staged value.
        override fun putStringSet(key: String, value: MutableSet<String>?) = apply { edits[key] = value?.toSet() }
        override fun putInt(key: String, value: Int) = apply { edits[key] = value }
        override fun putLong(key: String, value: Long) = apply { edits[key] = value }
        override fun putFloat(key: String, value: Float) = apply { edits[key] = value }
        override fun putBoolean(key: String, value: Boolean) = apply { edits[key] = value }
        // Removal is staged as null, which commit turns into map.remove. putString or putStringSet
        // with null has the same effect.
        override fun remove(key: String) = apply { edits[key] = null }
        override fun clear() = apply { clear = true }
        // Clear runs before the edits whatever the call order. Listeners are called outside the
        // lock, once per edited key; keys dropped only by clear are not reported. A commit empties
        // the editor, as on the platform.
        override fun commit(): Boolean { val (keys, callbacks) = synchronized(this@MemoryChatPreferences) { if (clear) map.clear(); edits.forEach { (k, v) -> if (v == null) map.remove(k) else map[k] = v }; val keys = edits.keys.toList(); edits.clear(); clear = false; keys to listeners.toList() }; keys.forEach { key -> callbacks.forEach { it.onSharedPreferenceChanged(this@MemoryChatPreferences, key) } }; return true }
        // Runs synchronously and discards the result.
        override fun apply() { commit() }
    }
    /**
     * Listeners are held strongly in a set, so registering the same listener twice still gives one
     * callback per key.
     */
    override fun registerOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) { synchronized(this) { listeners.add(listener) } }
    override fun unregisterOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) { synchronized(this) { listeners.remove(listener) } }
}
