/*
 * Defines one shared time zone constant, fixed to Asia/Shanghai rather than the device's zone.
 */
@file:JvmName("SkillInputKt")

package app.garvimex.skills

import java.time.ZoneId

val SKILL_ZONE: ZoneId = ZoneId.of("Asia/Shanghai")
