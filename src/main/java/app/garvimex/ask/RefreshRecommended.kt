package app.garvimex.ask

/** Refresh the recommended questions. */
private suspend fun RoomAskRepository.refreshRecommended() {
    // Delegates entirely to recommended; nothing else is updated here.
    recommended.refresh()
}
