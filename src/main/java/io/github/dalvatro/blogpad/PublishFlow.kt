/*
 * Publishes a draft by checking that every attachment the body references is still in the local
 * inbox, uploading those attachments plus any cover in one batch, and rewriting the body and cover
 * to the returned URL paths. It then saves the rewritten draft and finally deletes the uploaded
 * items from the inbox. The uploads map is keyed by inbox id, so the cover and the body
 * attachments share one upload list.
 */
package io.github.dalvatro.blogpad

import android.content.Context

/**
 * 上传发布的整条业务流程：上传附件 → 回填 URL → 保存文章。
 *
 * 几个不显然的约定：
 *   - **先上传附件、再保存文章**。
 *   - **封面和正文内附件走同一张上传表**：同一个附件既做封面又插在正文里时只传一次。
 */
object PublishFlow {

    /**
     * @param draft              要保存的草稿（body / coverImage 会被替换成 URL）
     * @param originalPath       编辑现有文章时的云端路径，否则 null
     * @param coverInboxId       封面在暂存区里的 id；没有则填 null
     * @param inbox              本地暂存区快照（id -> 条目）
     * @param onProgress         上传进度（done, total）
     */
    fun run(
        context: Context,
        config: Config,
        draft: PostDraft,
        originalPath: String?,
        coverInboxId: String?,
        inbox: Map<String, InboxItem>,
        onProgress: (Int, Int) -> Unit = { _, _ -> },
    ): Outcome {
        val slug = SshPublisher.resolveSlug(draft.slug)

        // 正文引用的附件必须都还在本地暂存区里。
        val refs = AttachmentInbox.referencedIds(draft.body)
        // This check runs before any upload, so a body with a missing attachment makes no network
        // call.
        val gone = refs.filter { it !in inbox }
        if (gone.isNotEmpty()) {
            throw PublishException(
                "正文里有 ${gone.size} 个附件在本地暂存区找不到了（可能被清理过）。" +
                    "\n\n请把这几处引用删掉，或者重新插入附件后再发布。"
            )
        }

        // 封面和正文内附件同 id 时合成一个上传条目。
        val uploads = LinkedHashMap<String, SshPublisher.MediaUpload>()
        for (id in refs) {
            val item = inbox[id] ?: continue
            // If the body references id "a" and coverInboxId is also "a", one COVER upload is
            // queued instead of two uploads.
            val kind = if (id == coverInboxId) MediaKind.COVER else item.kind
            uploads[id] = SshPublisher.MediaUpload(id, kind, item.file(context), item.displayName)
        }
        // The cover is looked up in the snapshot first, then through AttachmentInbox.find, so a
        // cover that is not in the snapshot can still be uploaded.
        val cover = inbox[coverInboxId] ?: AttachmentInbox.find(context, coverInboxId)
        if (cover != null && cover.id !in uploads) {
            uploads[cover.id] = SshPublisher.MediaUpload(
                cover.id,
                MediaKind.COVER,
                cover.file(context),
                cover.displayName,
            )
        }

        val uploaded = SshPublisher.uploadMediaBatch(config, slug, uploads.values.toList(), onProgress)

        // 只替换上传结果里的条目。
        val body = uploaded.entries.fold(draft.body) { text, (id, hit) ->
            text.replace(AttachmentInbox.SCHEME + id, hit.urlPath)
        }
        // 封面没有上传结果时，退回草稿里填写的封面地址。
        val coverUrl = cover?.let { uploaded[it.id]?.urlPath } ?: draft.coverImage.trim()

        // If saving throws, the removal below is skipped and the uploaded files stay in the inbox.
        val save = PostRepository.save(
            config,
            draft.copy(body = body, coverImage = coverUrl),
            originalPath,
        )

        // 文章保存成功后才清理暂存区。
        AttachmentInbox.remove(context, uploaded.keys)

        return Outcome(save = save, uploaded = uploaded.size, cover = coverUrl)
    }

    /** @property uploaded 上传结果的条目数 */
    data class Outcome(
        val save: SaveResult,
        val uploaded: Int,
        val cover: String,
    )
}
