package app.garvimex.skills

/** Which slice of Garvimex this skill covers. */
enum class SkillRange { Day, Week, SinceLastRun }
