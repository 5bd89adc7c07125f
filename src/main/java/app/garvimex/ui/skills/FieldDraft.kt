/*
 * Edits a field in Compose state and copies it back into a new field.
 */
package app.garvimex.ui.skills

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import app.garvimex.skills.FieldType
import app.garvimex.skills.SkillField

/** 字段草稿：[SkillField] 的可编辑副本，[build] 生成去掉首尾空白的新字段。 */
private class FieldDraft(f: SkillField) {
    /**
     * A plain val, not state, so the key stays fixed and cannot be edited.
     */
    val key: String = f.key
    /**
     * These four are Compose state, so an edit to any of them recomposes every reader.
     */
    var label by mutableStateOf(f.label)
    var hint by mutableStateOf(f.hint)
    var type by mutableStateOf(f.type)
    var required by mutableStateOf(f.required)

    /**
     * Only label and hint are trimmed; type and required pass through unchanged.
     */
    fun build(): SkillField = SkillField(key, label.trim(), type, hint.trim(), required)
}
