package app.garvimex.things

/** A record the model proposes, not yet stored. */
data class ThingProposal(val row: ThingRecordRow)
