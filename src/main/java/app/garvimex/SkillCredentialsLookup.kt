/*
 * Looks up a skill's credentials in the digest settings as a pair of an optional preset and an
 * optional string.
 */
package app.garvimex

import app.garvimex.digest.AndroidDigestSettings
import app.garvimex.digest.LlmPreset

private class SkillCredentialsLookup(
    private val settings: AndroidDigestSettings,
) {
    /**
     * Either half of the returned pair may be null.
     */
    operator fun invoke(skill: String): Pair<LlmPreset?, String?> = settings.skillCredentials(skill)
}
