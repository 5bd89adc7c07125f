package app.garvimex.digest

/** 处理状态 */
enum class ItemStatus { Pending, Accepted, Ignored, Done }
