/*
 * Mirrors one row of the things table, with aliases stored as JSON text.
 */
package app.garvimex.things

data class ThingRow(
    val id: Long = 0,
    val name: String,
    val aliasesJson: String = "[]",
    val owner: String,
    val createdAt: Long,
    val updatedAt: Long,
    val deleted: Boolean = false,
)
