package app.garvimex.yuban

private object ReminderNoOp4 : Function0<Unit> {
    override fun invoke() {
    }
}
