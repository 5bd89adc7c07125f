package app.garvimex.transcribe

/** Intent extra naming the export job. */
const val EXTRA_EXPORT_JOB = "app.garvimex.exportJob"
