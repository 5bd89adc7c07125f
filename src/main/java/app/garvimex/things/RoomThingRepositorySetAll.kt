package app.garvimex.things

// Accepting goes through acceptRow for each id; any other status only turns pending records into ignored ones.
internal suspend fun RoomThingRepository.setAllRows(ids: List<Long>, status: RecordStatus) {
    // Repeated ids are handled only once.
    for (id in ids.distinct()) {
        if (status == RecordStatus.Accepted) {
            acceptRow(id, null, false)
        } else {
            // Ids with no stored record are skipped without error.
            val row = dao.record(id) ?: continue
            if (row.status == "Pending") {
                dao.updateRecord(row.copy(status = "Ignored"))
            }
        }
    }
}
