/*
 * Stores one skill card as flat columns, keeping its structured parts as JSON text, and rebuilds
 * the in-memory card from them.
 */
package app.garvimex.skills

import androidx.room.Entity
import androidx.room.PrimaryKey
import app.garvimex.envsound.EnvSoundPresentation
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.time.LocalDate

@Entity(tableName = "skill_cards")
data class SkillCardRow(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val skillId: String,
    val skillVersion: Int,
    val skillName: String,
    val icon: String,
    val date: Long,
    val entity: String,
    val at: Long,
    val endAt: Long?,
    val title: String,
    val summary: String,
    val fieldsJson: String,
    val valuesJson: String,
    val evidenceJson: String,
    val generatedAt: Long,
    val manual: Boolean,
    val deletedAt: Long? = null,
    val aliasesJson: String = "[]",
) {
    /**
     * Parses every JSON column on each call, turns the epoch-day date into a LocalDate, casts each
     * evidence element to Number, then passes the card through EnvSoundPresentation.decorate.
     */
    fun card() = SkillCard(
        id, skillId, skillName, icon, LocalDate.ofEpochDay(date), at, endAt, title, summary,
        SkillJson.fields(JSONArray(fieldsJson)), SkillJson.values(JSONObject(valuesJson)),
        JSONArray(evidenceJson).elements().map { (it as Number).toLong() }, generatedAt, manual,
    ).let(EnvSoundPresentation::decorate)

    /**
     * Adds entity to the stringified aliases; the set drops duplicates, so aliases ["a"] with
     * entity "a" give {a}.
     */
    @Throws(JSONException::class)
    fun entities(): Set<String> =
        JSONArray(aliasesJson).elements().map { it.toString() }.toSet() + entity
}
