/*
 * Lists the record categories a subscription can select, each with a display title.
 */
package app.garvimex.push

enum class RecordKind(val title: String) {
    Timeline("时间线"),
    Todos("待办与约定"),
    Ideas("灵感"),
    Decisions("决定与关键信息"),
    Starred("我的重点")
}
