/*
 * Builds the Intent used to pick media. photoPicker returns a system photo picker Intent on API 33
 * and above and null below it, so callers then fall back to documentPicker, which opens any
 * document provider.
 */
package io.github.dalvatro.blogpad

import android.content.Intent
import android.os.Build
import android.provider.MediaStore

/** 媒体拾取：优先用系统「照片选择器」（仅显示图片/视频），不支持则回落 OPEN_DOCUMENT。 */
object MediaPick {
    val galleryMimes = arrayOf("image/*", "video/*")
    val imageMimes = arrayOf("image/*")
    const val MAX_MULTI = 9

    /** 照片选择器 Intent；null 表示系统不支持（需回落 OPEN_DOCUMENT）。 */
    fun photoPicker(imagesOnly: Boolean, max: Int = MAX_MULTI): Intent? {
        // ACTION_PICK_IMAGES exists only from API 33, and the null tells the caller to use
        // documentPicker.
        if (Build.VERSION.SDK_INT < 33) return null
        return Intent(MediaStore.ACTION_PICK_IMAGES).apply {
            // 单选不能带 MAX：值不大于 1 时照片选择器直接返回 RESULT_CANCELED。
            if (max > 1) putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, max)
            putExtra(Intent.EXTRA_MIME_TYPES, if (imagesOnly) imageMimes else galleryMimes)
        }
    }

    /** 通用文件选择器 Intent（OPEN_DOCUMENT 回落）；[mimes] 为 null 表示不限类型。 */
    fun documentPicker(mimes: Array<String>?, multiple: Boolean): Intent {
        return Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            // The wildcard type lets EXTRA_MIME_TYPES narrow the choice, and with null mimes every
            // type stays allowed.
            type = "*/*"
            if (mimes != null) putExtra(Intent.EXTRA_MIME_TYPES, mimes)
            if (multiple) putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }
}
