package app.garvimex.push

/** The ten channel kinds, in display order. */
enum class PushKind(val title: String) {
    PushPlus("PushPlus"),
    WeCom("企业微信机器人"),
    ServerChan("Server酱"),
    Feishu("飞书机器人"),
    DingTalk("钉钉机器人"),
    Telegram("Telegram"),
    Email("邮件"),
    Notion("Notion"),
    /**
     * Gets its own status wording and skips refusal parsing.
     */
    MarkdownFolder("坚果云同步文件夹"),
    Webhook("自定义接口（Webhook）"),
}
