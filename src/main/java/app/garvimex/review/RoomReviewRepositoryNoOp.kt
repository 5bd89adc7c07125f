package app.garvimex.review

import java.time.LocalDate

/** No-op default callback taking a date. */
internal val RoomReviewRepositoryNoOp: suspend (LocalDate) -> Unit = {}
