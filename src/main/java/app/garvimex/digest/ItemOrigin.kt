package app.garvimex.digest

/** 条目来源 */
enum class ItemOrigin { Digest, Typed, Voice, Scan }
