package app.garvimex.yuban

private object ReminderNoOp3 : Function0<Unit> {
    override fun invoke() {
    }
}
