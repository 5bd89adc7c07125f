/*
 * Lists push topics, each paired with a fixed display title.
 */
package app.garvimex.push

enum class PushTopic(val title: String) {
    DailyReview("每日回顾"),
    TodoReminder("待办提醒"),
    NewEvent("新整理的事"),
    SkillCard("技能卡片"),
    DailyMemory("每日记忆文档"),
    ;
}
