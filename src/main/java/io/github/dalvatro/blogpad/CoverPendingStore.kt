/*
 * Keeps at most one pending cover draft id in private SharedPreferences; a null or blank id
 * removes the entry instead of storing it, and load treats a blank value as absent. loadAlive also
 * checks the id with AttachmentInbox.find and, when that returns null, clears the entry before
 * returning null.
 */
package io.github.dalvatro.blogpad

import android.content.Context

/**
 * 持久化待处理封面草稿的 id。
 */
object CoverPendingStore {
    private const val PREFS = "blogpad_cover_pending"
    private const val KEY_ID = "id"

    fun save(context: Context, id: String?) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().apply {
                if (id.isNullOrBlank()) remove(KEY_ID) else putString(KEY_ID, id)
            }.apply()
    }

    fun load(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_ID, null)?.takeIf { it.isNotBlank() }

    fun clear(context: Context) = save(context, null)

    /** 读取 id 并校验附件箱里仍存在，避免指向已不存在的草稿 */
    fun loadAlive(context: Context): String? {
        val id = load(context) ?: return null
        if (AttachmentInbox.find(context, id) != null) return id
        // 草稿已不存在，清掉记录
        clear(context)
        return null
    }
}
