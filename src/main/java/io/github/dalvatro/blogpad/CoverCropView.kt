/*
 * Shows a bitmap scaled to fit and centred, darkens everything outside a crop frame, and lets the
 * user move the frame or resize it from a corner, either at a locked width-to-height ratio or
 * freely. setBitmap and onSizeChanged both run layoutImage, which fills imageDst and copies it
 * into safeRect; code that sets the frame bounds it by safeRect, so the frame stays over the
 * picture. A touch-down snapshots the frame into startFrame, and each move recomputes from that
 * snapshot plus total pointer travel rather than adding up small steps. frameInBitmap maps the
 * view-space frame back to bitmap pixels for cropping.
 */
package io.github.dalvatro.blogpad

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.Build
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.max

/**
 * 裁剪视图：位图等比缩放居中显示，裁剪框外变暗。
 *   - 拖动框内移动裁剪框
 *   - 拖动四角固定对侧角缩放（可锁比例 / 自由）
 *   - 框上方小标签显示当前比例
 */
class CoverCropView(context: Context) : View(context) {

    /**
     * The bitmap stays null until setBitmap, and drawing, touch and frameInBitmap all bail out
     * while it is null.
     */
    private var bitmap: Bitmap? = null

    /**
     * layoutImage must run before resetFrame because resetFrame reads safeRect; if the view has no
     * size yet both return early, and onSizeChanged later resets the still-empty frame.
     */
    fun setBitmap(bitmap: Bitmap) {
        this.bitmap = bitmap
        layoutImage()
        resetFrame()
    }

    fun bitmapOrNull(): Bitmap? = bitmap

    /**
     * Preset ratio that resetFrame fits into safeRect; dragCorner also falls back to it when
     * lockedRatio is not positive.
     */
    private var presetW = 16f
    private var presetH = 9f

    /**
     * Non-positive sizes are ignored. A valid preset replaces any frame the user has adjusted,
     * e.g. 4 by 3 gives a lockedRatio of about 1.333 when locked.
     */
    fun setPreset(w: Float, h: Float) {
        if (w <= 0f || h <= 0f) return
        presetW = w
        presetH = h
        if (locked) lockedRatio = w / h
        resetFrame()
    }

    private val imageDst = RectF()

    /**
     * Width divided by height that locked corner drags keep; turning the lock on re-reads it from
     * the current frame, so locking keeps the shape on screen rather than the preset.
     */
    private var lockedRatio = 16f / 9f
    var locked: Boolean = true
        set(value) {
            field = value
            // The width check avoids taking a ratio from a frame that has not been laid out yet.
            if (value && frame.width() > 0f) {
                lockedRatio = frame.width() / frame.height()
            }
            invalidate()
        }

    /**
     * frame is in view coordinates; safeRect always equals imageDst, so the crop can never cover
     * the margins around the picture.
     */
    private val frame = RectF()
    private val safeRect = RectF()

    /**
     * Fits the largest preset-ratio frame in safeRect: first try the full width, and if that is
     * too tall use the full height. For safeRect 600 by 200 at 16:9, fh is 337.5, so fh becomes
     * 200 and fw about 355.6.
     */
    fun resetFrame() {
        bitmap ?: return
        if (safeRect.width() <= 0f) return

        var fw = safeRect.width()
        var fh = fw * presetH / presetW
        if (fh > safeRect.height()) {
            fh = safeRect.height()
            fw = fh * presetW / presetH
        }
        if (fw <= 0f || fh <= 0f) return
        val left = safeRect.left + (safeRect.width() - fw) / 2f
        // 偏上 10%
        val centeredTop = safeRect.top + (safeRect.height() - fh) / 2f - fh * BIAS_Y
        // The range is valid because fh never exceeds safeRect.height() after the step above; the
        // clamp keeps the upward bias from pushing the frame above safeRect.
        val top = centeredTop.coerceIn(safeRect.top, safeRect.bottom - fh)
        frame.set(left, top, left + fw, top + fh)
        if (locked) lockedRatio = fw / fh
        invalidate()
    }

    /** 框在位图坐标系中的矩形（供裁剪） */
    fun frameInBitmap(): Rect? {
        val bmp = bitmap ?: return null
        if (imageDst.width() <= 0f || imageDst.height() <= 0f) return null
        // View pixels to bitmap pixels, e.g. a 2000 px wide bitmap drawn 500 px wide gives scaleX
        // 4, so a frame edge 10 px inside imageDst maps to column 40.
        val scaleX = bmp.width / imageDst.width()
        val scaleY = bmp.height / imageDst.height()
        val l = ((frame.left - imageDst.left) * scaleX).toInt().coerceIn(0, bmp.width - 1)
        val t = ((frame.top - imageDst.top) * scaleY).toInt().coerceIn(0, bmp.height - 1)
        // Right and bottom are forced at least one past left and top, so the result is always at
        // least one pixel in each direction.
        val r = ((frame.right - imageDst.left) * scaleX).toInt().coerceIn(l + 1, bmp.width)
        val b = ((frame.bottom - imageDst.top) * scaleY).toInt().coerceIn(t + 1, bmp.height)
        return Rect(l, t, r, b)
    }

    private fun layoutImage() {
        val bmp = bitmap ?: return
        if (width == 0 || height == 0) return
        // Margins are capped at a quarter of the view size so small views keep some drawing room;
        // with SAFE_V_DP at 0 the picture may touch the top and bottom.
        val hMargin = minOf(dp(SAFE_H_DP), width * 0.25f)
        val vMargin = minOf(dp(SAFE_V_DP), height * 0.25f)
        val availW = (width - hMargin * 2).coerceAtLeast(1f)
        val availH = (height - vMargin * 2).coerceAtLeast(1f)
        // One scale for both axes keeps the aspect ratio, and it can exceed 1. Example: view 1080
        // by 1920 at density 3 gives availW 936; a 4000 by 3000 bitmap gets s = min(0.234, 0.64)
        // and shows at 936 by 702.
        val s = minOf(availW / bmp.width, availH / bmp.height)
        val w = bmp.width * s
        val h = bmp.height * s
        val left = (width - w) / 2f
        val top = (height - h) / 2f
        imageDst.set(left, top, left + w, top + h)
        // 安全区与图片显示区一致
        safeRect.set(imageDst)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        layoutImage()
        // An existing frame is only pushed back inside the new safeRect; a full reset happens just
        // when no frame exists yet.
        if (frame.isEmpty) resetFrame() else clampFrame()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // 排除整屏边缘手势，避免触摸时误触系统返回手势
            post { systemGestureExclusionRects = listOf(Rect(0, 0, width, height)) }
        }
    }

    private fun dp(v: Float) = v * resources.displayMetrics.density

    /**
     * Six percent of the safe width or 48dp, whichever is larger, but never wider than safeRect
     * itself; a 300 px safe width at density 3 gives 144.
     */
    private fun minWidth(): Float = minOf(
        safeRect.width(),
        maxOf(safeRect.width() * 0.06f, dp(48f))
    )

    private fun minHeight(): Float = minOf(
        safeRect.height(),
        maxOf(safeRect.height() * 0.06f, dp(36f))
    )

    private val dimPaint = Paint().apply { color = Color.parseColor("#A6000000") }
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = dp(1.5f)
    }
    private val handlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; style = Paint.Style.FILL
    }
    private val handleRing = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // 白色手柄在浅色背景不可见时，靠这圈深色描边保证可见
        color = Color.parseColor("#59000000"); style = Paint.Style.STROKE; strokeWidth = dp(1f)
    }

    // 比例标签
    private val labelBg = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#B3000000")
    }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; textSize = dp(12f)
    }
    private val handleRadius = dp(8f)
    /**
     * The touch half-size is larger than the drawn handle radius, so corners are easier to grab
     * than they look.
     */
    private val handleTouch = dp(30f)
    private val labelPadH = dp(7f)

    override fun onDraw(canvas: Canvas) {
        val bmp = bitmap ?: return
        canvas.drawBitmap(bmp, null, imageDst, null)

        // 裁剪框外变暗
        canvas.save()
        // The clip lasts only until restore, so the frame area stays undimmed and only the border
        // and handles drawn afterwards cover it.
        canvas.clipOutRect(frame)
        canvas.drawRect(imageDst, dimPaint)
        canvas.restore()

        // 边框
        canvas.drawRect(frame, borderPaint)

        // 四角手柄
        val r = handleRadius
        canvas.drawCircle(frame.left, frame.top, r, handlePaint)
        canvas.drawCircle(frame.right, frame.top, r, handlePaint)
        canvas.drawCircle(frame.right, frame.bottom, r, handlePaint)
        canvas.drawCircle(frame.left, frame.bottom, r, handlePaint)
        // Rings are drawn after the fills so the outline sits on top of each handle.
        canvas.drawCircle(frame.left, frame.top, r, handleRing)
        canvas.drawCircle(frame.right, frame.top, r, handleRing)
        canvas.drawCircle(frame.right, frame.bottom, r, handleRing)
        canvas.drawCircle(frame.left, frame.bottom, r, handleRing)

        // 比例标签
        drawRatioLabel(canvas)
    }

    private fun drawRatioLabel(canvas: Canvas) {
        if (frame.width() <= 0f || frame.height() <= 0f) return
        val text = ratioLabel(frame.width(), frame.height())
        val tw = labelPaint.measureText(text)
        val bw = tw + labelPadH * 2
        val bh = labelPaint.textSize + dp(10f)

        // The label is centred over the frame but kept inside imageDst horizontally; maxOf keeps
        // the range valid when the label is wider than the picture, pinning it to the left edge.
        val left = (frame.centerX() - bw / 2f)
            .coerceIn(imageDst.left, maxOf(imageDst.left, imageDst.right - bw))
        var top = frame.top - bh - dp(8f)
        // 上方放不下时移到框内
        if (top < imageDst.top) top = frame.top + dp(8f)

        canvas.drawRoundRect(left, top, left + bw, top + bh, dp(6f), dp(6f), labelBg)
        val fm = labelPaint.fontMetrics
        // Centres the text's ascent-to-descent height inside the box; ascent is negative, so
        // subtracting it moves down from the top of the text to the baseline.
        val baseline = top + (bh - (fm.descent - fm.ascent)) / 2f - fm.ascent
        canvas.drawText(text, left + labelPadH, baseline, labelPaint)
    }

    /**
     * Gesture state set on ACTION_DOWN and read by the move handlers until UP or CANCEL resets it.
     */
    private var mode = MODE_NONE
    private var activeCorner = -1
    private var downX = 0f
    private var downY = 0f

    private val startFrame = RectF()

    override fun onTouchEvent(event: MotionEvent): Boolean {
        bitmap ?: return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Corners are tested before the frame body, so a touch near a corner that is also
                // inside the frame resizes instead of moving.
                activeCorner = hitCorner(event.x, event.y)
                mode = when {
                    activeCorner >= 0 -> MODE_CORNER
                    frame.contains(event.x, event.y) -> MODE_MOVE
                    else -> MODE_NONE
                }
                // Returning false for a touch outside the frame and handles lets the rest of that
                // gesture go elsewhere.
                if (mode == MODE_NONE) return false
                downX = event.x; downY = event.y
                startFrame.set(frame)
                // Stops the parent from taking over the gesture, for example to scroll, while the
                // frame is being dragged.
                parent?.requestDisallowInterceptTouchEvent(true)
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                when (mode) {
                    MODE_MOVE -> moveFrame(event.x, event.y)
                    MODE_CORNER -> dragCorner(event.x, event.y)
                }
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                mode = MODE_NONE
                activeCorner = -1
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    /**
     * Each corner owns a square of half-size handleTouch. On small frames the squares overlap and
     * the test order TL, TR, BR, BL decides which corner wins.
     */
    private fun hitCorner(x: Float, y: Float): Int {
        val t = handleTouch
        if (abs(x - frame.left) <= t && abs(y - frame.top) <= t) return CORNER_TL
        if (abs(x - frame.right) <= t && abs(y - frame.top) <= t) return CORNER_TR
        if (abs(x - frame.right) <= t && abs(y - frame.bottom) <= t) return CORNER_BR
        if (abs(x - frame.left) <= t && abs(y - frame.bottom) <= t) return CORNER_BL
        return -1
    }

    private fun moveFrame(x: Float, y: Float) {
        val dx = x - downX; val dy = y - downY
        val w = startFrame.width(); val h = startFrame.height()
        var newLeft = startFrame.left + dx
        var newTop = startFrame.top + dy
        // maxOf keeps the clamp range valid if the frame is wider than safeRect, in which case the
        // left edge sticks to safeRect.left.
        newLeft = newLeft.coerceIn(safeRect.left, maxOf(safeRect.left, safeRect.right - w))
        newTop = newTop.coerceIn(safeRect.top, maxOf(safeRect.top, safeRect.bottom - h))
        frame.set(newLeft, newTop, newLeft + w, newTop + h)
        invalidate()
    }

    private fun dragCorner(x: Float, y: Float) {
        // 对侧角作为锚点固定，拖动点限制在安全区内
        val anchorX = when (activeCorner) {
            CORNER_TR, CORNER_BR -> startFrame.left
            else -> startFrame.right
        }
        val anchorY = when (activeCorner) {
            CORNER_BL, CORNER_BR -> startFrame.top
            else -> startFrame.bottom
        }
        val isLeftCorner = activeCorner == CORNER_TL || activeCorner == CORNER_BL
        val isTopCorner = activeCorner == CORNER_TL || activeCorner == CORNER_TR

        val tx = x.coerceIn(safeRect.left, safeRect.right)
        val ty = y.coerceIn(safeRect.top, safeRect.bottom)
        // Room from the anchor to the safeRect edge on the dragged side; with no room the drag is
        // ignored and the frame keeps its last size.
        val maxWidth = if (isLeftCorner) anchorX - safeRect.left else safeRect.right - anchorX
        val maxHeight = if (isTopCorner) anchorY - safeRect.top else safeRect.bottom - anchorY
        if (maxWidth <= 0f || maxHeight <= 0f) return

        var nw: Float
        var nh: Float

        if (locked) {
            // 1) 等比模式：取当前点到锚点的较大偏移方向，保持锁定比例
            val ratio = if (lockedRatio > 0f) lockedRatio else presetW / presetH
            // The larger of the horizontal distance and the vertical distance turned into a width
            // wins. At ratio 16/9 with dx 100 and dy 90, desiredW is 160 and nh is 90.
            val desiredW = max(abs(tx - anchorX), abs(ty - anchorY) * ratio)
            val maxLockedWidth = minOf(maxWidth, maxHeight * ratio)
            val minLockedWidth = maxOf(minWidth(), minHeight() * ratio)
            // The upper bound makes both sides fit and the lower bound meets both minimums; when
            // the room is smaller than the minimums, minOf lets the room win so the range stays
            // valid.
            nw = desiredW.coerceIn(minOf(maxLockedWidth, minLockedWidth), maxLockedWidth)
            nh = nw / ratio
        } else {
            // 2) 自由模式：宽高各自独立限制
            nw = abs(tx - anchorX).coerceIn(minOf(maxWidth, minWidth()), maxWidth)
            nh = abs(ty - anchorY).coerceIn(minOf(maxHeight, minHeight()), maxHeight)
            // 不足最小尺寸时补到最小值（不超过可用空间）
            if (nw < minWidth()) nw = minOf(maxWidth, minWidth())
            if (nh < minHeight()) nh = minOf(maxHeight, minHeight())
        }

        // Sizes come from absolute distances, so dragging past the anchor does not flip the frame;
        // it always grows from the anchor toward the dragged corner's side.
        val newLeft = if (isLeftCorner) anchorX - nw else anchorX
        val newTop = if (isTopCorner) anchorY - nh else anchorY
        frame.set(newLeft, newTop, newLeft + nw, newTop + nh)
        invalidate()
    }

    /**
     * Any side longer than safeRect is first cut to the safe span, then the frame is shifted back
     * inside. Cutting one side does not keep the locked ratio.
     */
    private fun clampFrame() {
        if (safeRect.width() <= 0f) return
        if (frame.width() > safeRect.width()) {
            frame.left = safeRect.left
            frame.right = safeRect.right
        }
        if (frame.height() > safeRect.height()) {
            frame.top = safeRect.top
            frame.bottom = safeRect.bottom
        }
        if (frame.left < safeRect.left) frame.offset(safeRect.left - frame.left, 0f)
        if (frame.top < safeRect.top) frame.offset(0f, safeRect.top - frame.top)
        if (frame.right > safeRect.right) frame.offset(safeRect.right - frame.right, 0f)
        if (frame.bottom > safeRect.bottom) frame.offset(0f, safeRect.bottom - frame.bottom)
    }

    private companion object {
        const val MODE_NONE = 0
        const val MODE_MOVE = 1
        const val MODE_CORNER = 2
        /**
         * Corner ids run clockwise from top-left; dragCorner and hitCorner both rely on these
         * values.
         */
        const val CORNER_TL = 0
        const val CORNER_TR = 1
        const val CORNER_BR = 2
        const val CORNER_BL = 3

        /** 重置时裁剪框向上偏移的比例（相对框高） */
        const val BIAS_Y = 0.1f

        /** 图片四周留白（dp） */
        const val SAFE_H_DP = 24f
        const val SAFE_V_DP = 0f
    }
}
