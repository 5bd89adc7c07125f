package app.garvimex.importer

/**
 * What an imported recording is; [name] is stored and picks the summary skill
 * (skills/import_<name>), [title] is the user-facing label.
 */
enum class ImportKind(val title: String) {
    Normal("录音"),
    Meeting("会议"),
    Training("培训"),
    Call("通话"),
}
