package io.github.dalvatro.blogpad

import android.content.Context
import org.json.JSONObject

/**
 * 发布配置的本地存储（SharedPreferences，整份 Config 存成一段 JSON）。
 */
object ConfigStore {

    private const val PREFS = "blogpad_config"
    private const val KEY_PAYLOAD = "payload"

    /** 没保存过或 JSON 损坏时返回默认 Config()。 */
    fun load(context: Context): Config {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_PAYLOAD, null) ?: return Config()
        return try { Config.fromJson(JSONObject(raw)) } catch (_: Exception) { Config() }
    }

    fun save(context: Context, config: Config) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_PAYLOAD, config.toJson().toString()).apply()
    }
}
