package app.garvimex.update

import java.io.IOException

/** A transport or protocol failure while updating. */
internal class UpdateTransportError(val detail: String) : IOException(detail)
