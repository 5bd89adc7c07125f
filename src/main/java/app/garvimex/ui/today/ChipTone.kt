/*
 * Names the five tones a chip can be styled with.
 */
package app.garvimex.ui.today

enum class ChipTone { Accent, AccentSoft, Plain, Danger, DangerSoft }
