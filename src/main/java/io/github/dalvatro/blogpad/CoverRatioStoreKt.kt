@file:JvmName("CoverRatioStoreKt")

package io.github.dalvatro.blogpad

import java.util.Locale

/** 比例的显示标签：化成互质整数比，过大 / 离谱时退回小数（如 "1.52:1"）。 */
fun ratioLabel(w: Float, h: Float): String {
    if (w <= 0f || h <= 0f) return "—"
    // Example: (1920, 1080) reduces by 120 to "16:9". (1523, 1000) is coprime, so the result is
    // "1.52:1".
    val iw = Math.round(w); val ih = Math.round(h)
    val g = gcd(iw, ih)
    val sw = iw / g; val sh = ih / g
    return if (sw in 1..60 && sh in 1..60) "$sw:$sh"
    else String.format(Locale.US, "%.2f:1", w / h)
}

/**
 * Never returns 0, so the divisions above are safe.
 */
private fun gcd(a: Int, b: Int): Int = if (b == 0) maxOf(1, kotlin.math.abs(a)) else gcd(b, a % b)
