/*
 * Describes one skill input field; it is optional unless required is set.
 */
package app.garvimex.skills

data class SkillField(
    val key: String,
    val label: String,
    val type: FieldType,
    val hint: String,
    val required: Boolean = false,
)
