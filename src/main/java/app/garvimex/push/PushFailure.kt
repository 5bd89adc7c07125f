package app.garvimex.push

import java.io.IOException

/** 用可读原因包装推送失败。 */
class PushFailure(message: String) : IOException(message)
