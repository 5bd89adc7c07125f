package app.garvimex.push

import java.time.LocalDate

// Default source: always fails because memory data is not ready
private suspend fun runtimeSource(date: LocalDate, watchActiveForNow: Boolean): PushSnapshot = throw PushFailure("记忆数据尚未就绪")
