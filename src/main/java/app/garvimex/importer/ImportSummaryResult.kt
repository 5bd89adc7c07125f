package app.garvimex.importer

import app.garvimex.skills.SkillCardRow

data class ImportSummaryResult(
    val card: SkillCardRow,
    val todos: List<ImportTodo>
)
