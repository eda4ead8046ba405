/*
 * Stores one cover ratio label in private SharedPreferences and turns labels back into width and
 * height pairs. save writes the label from ratioLabel, load returns DEFAULT when nothing or
 * unparsable text is stored, and parse is shared with callers that read user input.
 */
package io.github.dalvatro.blogpad

import android.content.Context
import java.util.Locale

/**
 * 封面比例持久化。只存一个 "W:H" 标签（默认 16:9）。
 */
object CoverRatioStore {
    const val DEFAULT = "16:9"
    private const val PREFS = "blogpad_cover_ratio"
    private const val KEY = "ratio"

    /**
     * The stored label is returned as saved (save already reduces it, e.g. "16:9" or "1.52:1");
     * relabelling a decimal one would round it ("1.52:1" to "2:1"). Unparsable text yields DEFAULT.
     */
    fun load(context: Context): String = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .getString(KEY, null)?.takeIf { parse(it) != null } ?: DEFAULT

    fun save(context: Context, w: Float, h: Float) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, ratioLabel(w, h)).apply()
    }

    /** 把 "16:9" / "16/9" / "16x9" 等解析成 (w,h)；失败返回 null。 */
    fun parse(text: String?): Pair<Float, Float>? {
        // Full-width colon and slash plus x and X all become separators, and empty pieces are
        // dropped, so "16x9" and "16 : 9" both give (16, 9); any parts after the second are
        // ignored.
        val parts = text?.trim()
            ?.replace('：', ':')?.replace('／', '/')
            ?.replace('x', ':')?.replace('X', ':')
            ?.split(':', '/')?.map { it.trim() }?.filter { it.isNotEmpty() }
            ?: return null
        return when {
            parts.size >= 2 -> {
                val w = parts[0].toFloatOrNull(); val h = parts[1].toFloatOrNull()
                if (w != null && h != null && w > 0 && h > 0) w to h else null
            }
            // A lone positive number means that many to one, e.g. "1.5" gives (1.5, 1).
            parts.size == 1 -> parts[0].toFloatOrNull()?.takeIf { it > 0 }?.let { it to 1f }
            else -> null
        }
    }
}

/** 比例的显示标签：化成互质整数比，过大 / 离谱时退回小数（如 "1.52:1"）。 */
fun ratioLabel(w: Float, h: Float): String {
    // Inputs are rounded before reducing by the gcd, so 1920 by 1080 gives "16:9". The decimal
    // form uses the unrounded quotient whenever a reduced term is 0 or over 60: 1000 by 657 gives
    // "1.52:1".
    if (w <= 0f || h <= 0f) return "—"
    val iw = Math.round(w); val ih = Math.round(h)
    val g = gcd(iw, ih)
    val sw = iw / g; val sh = ih / g
    return if (sw in 1..60 && sh in 1..60) "$sw:$sh"
    else String.format(Locale.US, "%.2f:1", w / h)
}

/**
 * Euclid's algorithm; the result is at least 1, so ratioLabel never divides by zero even when both
 * inputs round to 0.
 */
private fun gcd(a: Int, b: Int): Int = if (b == 0) maxOf(1, kotlin.math.abs(a)) else gcd(b, a % b)
