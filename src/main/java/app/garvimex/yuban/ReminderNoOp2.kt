package app.garvimex.yuban

private object ReminderNoOp2 : Function0<Unit> {
    override fun invoke() {
    }
}
