package app.garvimex.yuban

/**
 * Sealed, so a when over these three states needs no else branch.
 */
sealed interface WorkspaceState {
    data object Loading : WorkspaceState
    data class Ready(val data: WorkspaceData) : WorkspaceState
    // kind tells *why* the workspace failed to load.
    data class Failed(val message: String, val kind: ErrorKind) : WorkspaceState
}
