/*
 * Holds a thing mention before it is saved; owner defaults to Mine, thingId to null.
 */
package app.garvimex.things

data class ThingDraft(val name: String, val action: ThingAction, val place: String?, val who: String?, val owner: ThingOwner = ThingOwner.Mine, val thingId: Long? = null)
