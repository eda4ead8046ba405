/*
 * Keeps the app's categories and tags in SharedPreferences as a single JSON string under one key.
 * load parses that string back into a Taxonomy, trimming each entry and dropping blanks and
 * duplicates, and returns an empty Taxonomy when nothing is stored. save rewrites the whole
 * payload and stamps it with the current time. merge loads the stored lists, appends only the
 * unseen entries while keeping their order, then saves and returns the result.
 */
package io.github.dalvatro.blogpad

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * APP 本地的分类 / 标签存储（SharedPreferences，整数组存成一段 JSON）。
 */
object TaxonomyStore {

    private const val PREFS = "blogpad_taxonomy"
    private const val KEY_PAYLOAD = "payload"   // {categories:[...],tags:[...],updatedAt:<ms>}

    fun load(context: Context): Taxonomy {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_PAYLOAD, null) ?: return Taxonomy()
        // Any malformed payload falls back to an empty Taxonomy instead of throwing, so one bad
        // write hides every stored entry.
        return try {
            val o = JSONObject(raw)
            Taxonomy(
                readArray(o.optJSONArray("categories")),
                readArray(o.optJSONArray("tags")),
                o.optLong("updatedAt", 0L),
            )
        } catch (_: Exception) { Taxonomy() }
    }

    fun save(context: Context, taxonomy: Taxonomy) {
        val o = JSONObject()
        o.put("categories", JSONArray(taxonomy.categories))
        o.put("tags", JSONArray(taxonomy.tags))
        // The stored updatedAt is always the save time, not taxonomy.updatedAt.
        o.put("updatedAt", System.currentTimeMillis())
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_PAYLOAD, o.toString()).apply()
    }

    /** 把一批分类 / 标签并入本地缓存（去重、保序追加），返回合并后的结果。 */
    fun merge(context: Context, categories: List<String>, tags: List<String>): Taxonomy {
        val cur = load(context)
        val merged = Taxonomy(
            categories = merged(cur.categories, categories),
            tags = merged(cur.tags, tags),
            updatedAt = System.currentTimeMillis(),
        )
        save(context, merged)
        return merged
    }

    private fun merged(base: List<String>, extra: List<String>): List<String> {
        val out = ArrayList<String>(base)
        // A linear membership check keeps the first occurrence, so base [a,b] with extra [b,c,c]
        // gives [a,b,c].
        for (s in extra) if (s !in out) out.add(s)
        return out
    }

    private fun readArray(arr: JSONArray?): List<String> {
        if (arr == null) return emptyList()
        val out = ArrayList<String>(arr.length())
        for (i in 0 until arr.length()) {
            // Trimming before the duplicate check makes " x" and "x" one entry, and
            // whitespace-only items are skipped.
            val s = arr.optString(i).trim()
            if (s.isNotEmpty() && s !in out) out.add(s)
        }
        return out
    }
}
