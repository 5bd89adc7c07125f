package app.garvimex.update

/** A candidate download source for the update manifest. */
data class UpdateSource(
    val name: String,
    val manifestUrl: String,
    val artifactUrl: (tag: String, assetName: String) -> String,
)
