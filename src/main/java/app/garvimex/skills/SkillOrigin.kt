package app.garvimex.skills

/** 技能来源。 */
enum class SkillOrigin { Builtin, Mine, Core }
