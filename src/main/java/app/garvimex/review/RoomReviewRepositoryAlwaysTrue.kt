package app.garvimex.review

/** Default check that always reports true. */
internal val RoomReviewRepositoryAlwaysTrue: suspend () -> Boolean = { true }
