package app.garvimex.backup

/** Keep-N retention for named backups. */
object BackupRetention {
    /**
     * The names to keep: the [count] newest backups, plus the full backup that each kept delta
     * rests on, so no kept delta loses its base.
     */
    fun names(backups: List<RemoteBackup>, count: Int): Set<String> {
        val newest = backups.sortedWith(compareByDescending<RemoteBackup> { it.at }.thenByDescending { it.name }).take(count)
        val present = backups.map { it.name }.toSet()
        return newest.map { it.name }.toSet() + newest.mapNotNull { it.baseName }.filter { it in present }
    }
}
