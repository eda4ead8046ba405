/*
 * Persists a post list as one JSON string in private SharedPreferences and reads it back. save
 * writes at most 800 posts with the current time. load rebuilds PostMeta objects and returns null
 * when nothing is stored, the JSON fails to parse or no posts survive. stamp formats the saved
 * time for display.
 */
package io.github.dalvatro.blogpad

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object PostCacheStore {
    private const val PREFS = "blogpad_post_cache"
    private const val KEY_PAYLOAD = "payload"
    private const val MAX_POSTS = 800

    fun load(context: Context): PostCache? {
        val json = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_PAYLOAD, null) ?: return null
        return try {
            val root = JSONObject(json)
            val arr = root.optJSONArray("posts") ?: return null
            val posts = ArrayList<PostMeta>(arr.length())
            for (i in 0 until arr.length()) {
                // Non-object entries are skipped, and missing string fields become empty strings
                // through optString.
                val item = arr.optJSONObject(i) ?: continue
                posts.add(
                    PostMeta(
                        path = item.optString("path"),
                        slug = item.optString("slug"),
                        title = item.optString("title"),
                        date = item.optString("date"),
                        draft = item.optBoolean("draft", false),
                        tags = readStringArray(item.optJSONArray("tags")),
                        categories = readStringArray(item.optJSONArray("categories")),
                    )
                )
            }
            // An empty list reads the same as no cache, which matches save, since save never
            // writes one.
            if (posts.isEmpty()) return null
            PostCache(posts = posts, savedAt = root.optLong("savedAt", 0L))
        } catch (e: Exception) {
            null
        }
    }

    fun save(context: Context, posts: List<PostMeta>) {
        // Skipping an empty list keeps the previous payload instead of overwriting it.
        if (posts.isEmpty()) return
        val array = JSONArray()
        // Only the first 800 posts are stored; for example, with 1000 posts, indices 0 to 799 are
        // kept.
        posts.take(MAX_POSTS).forEach { post ->
            array.put(
                JSONObject().apply {
                    put("path", post.path)
                    put("slug", post.slug)
                    put("title", post.title)
                    put("date", post.date)
                    put("draft", post.draft)
                    put("tags", JSONArray(post.tags))
                    put("categories", JSONArray(post.categories))
                }
            )
        }
        val json = JSONObject().apply {
            put("savedAt", System.currentTimeMillis())
            put("posts", array)
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_PAYLOAD, json.toString())
            .apply()
    }

    fun stamp(millis: Long): String {
        // A savedAt of 0, the default when the field is missing, shows a generic label instead of
        // the epoch date.
        if (millis <= 0L) return "上次"
        return SimpleDateFormat("MM-dd HH:mm", Locale.US).format(Date(millis))
    }

    private fun readStringArray(arr: JSONArray?): List<String> {
        if (arr == null) return emptyList()
        val out = ArrayList<String>(arr.length())
        for (i in 0 until arr.length()) {
            // Entries are trimmed, blanks are dropped and duplicates are kept once; for example,
            // [" a", "a", ""] becomes ["a"].
            arr.optString(i).trim().takeIf { it.isNotEmpty() && it !in out }?.let(out::add)
        }
        return out
    }
}
