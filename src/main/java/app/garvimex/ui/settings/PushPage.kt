package app.garvimex.ui.settings

import app.garvimex.push.PushKind

/**
 * WebDAV root of the public Nutstore service; the trailing slash keeps relative paths under /dav/.
 */
private const val NUTSTORE_DAV = "https://dav.jianguoyun.com/dav/"

// Push channel kinds, grouped under their section headings.
private val KIND_GROUPS = listOf(
    "消息推送" to listOf(
        PushKind.PushPlus, PushKind.WeCom,
        PushKind.ServerChan, PushKind.Feishu, PushKind.DingTalk, PushKind.Telegram,
    ),
    "资料（可推整理结果，给智能体读）" to listOf(
        PushKind.Email, PushKind.Notion, PushKind.MarkdownFolder,
    ),
    "自定义" to listOf(PushKind.Webhook),
)
