/*
 * Chooses which skill repository the screens read, with one fake instance made only on first need.
 */
package app.garvimex.ui.skills

import app.garvimex.AppGraph
import app.garvimex.skills.SkillRepository
import app.garvimex.ui.preview.FakeSkillRepository

// AppGraph 的技能仓未就绪时回退到假仓库，否则用 AppGraph.skills。
private val fake by lazy { FakeSkillRepository() }

/**
 * Readiness is checked on each call, so a later call returns AppGraph.skills once the skills are
 * ready.
 */
fun skillRepo(): SkillRepository =
    if (AppGraph.isSkillsReady) AppGraph.skills else fake
