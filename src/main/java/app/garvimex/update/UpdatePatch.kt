/*
 * Pairs a patch asset with the SHA-256 of the APK it upgrades.
 */
package app.garvimex.update

data class UpdatePatch(
    val fromSha256: String,
    val asset: UpdateAsset,
)
