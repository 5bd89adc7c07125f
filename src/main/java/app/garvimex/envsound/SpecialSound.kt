/*
 * Lists four special sounds, each carrying its own display title.
 */
package app.garvimex.envsound

enum class SpecialSound(val title: String) {
    BabyCry("婴儿哭声"),
    Knock("敲门"),
    DogBark("狗叫"),
    Siren("警笛"),
}
