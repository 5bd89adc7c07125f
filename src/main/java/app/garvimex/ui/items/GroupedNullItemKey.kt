package app.garvimex.ui.items

private object GroupedNullItemKey : (Any?) -> Any? {
    override fun invoke(p1: Any?) = null
}
