package app.garvimex.data

/**
 * Un elemento della memoria: contenuto, scadenza facoltativa, stato e
 * informazioni per il promemoria.
 */
data class MemoryItemEntity(
    val id: Long = 0,
    /** null se l'elemento non viene da un evento */
    val eventId: Long?,
    val category: String,
    val kind: String?,
    val content: String,
    /** La scadenza detta in chiaro: «giovedì alle tre» */
    val dueText: String?,
    /** Quando scade, se è stato capito */
    val dueAt: Long?,
    /** Con chi: la persona nominata */
    val who: String?,
    /** La riga da cui viene l'elemento */
    val lineId: Long?,
    val status: String,
    val createdAt: Long,
    /** Quando è stato chiuso */
    val doneAt: Long? = null,
    /** Quando è cambiato lo stato */
    val statusChangedAt: Long? = null,
    /** L'ordine della lista dell'utente */
    val sortOrder: Long? = null,
    /** L'elemento in cui questo è stato unito */
    val mergedInto: Long? = null,
    val noMerge: Boolean = false,
    val deleted: Boolean = false,
    val editedAt: Long? = null,
    /** La riga che fa pensare che l'elemento sia già fatto */
    val doneHintLineId: Long? = null,
    val doneHintAt: Long? = null,
    /** Le righe di chiusura scartate, come array JSON */
    val dismissedDoneLinesJson: String = "[]",
    val reminderVersion: Long = 0,
    /** Da dove viene questo elemento */
    val origin: String = "digest",
    /** Il testo d'origine, come l'ha detto l'utente */
    val sourceText: String? = null,
    val strongReminder: Boolean = false,
)
