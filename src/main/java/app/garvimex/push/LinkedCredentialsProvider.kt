package app.garvimex.push

/** The WebDAV account, password and url that a linked backup lends to a Markdown folder channel. */
typealias LinkedRepositoryCredentials = Map<String, String>

internal object LinkedCredentialsProvider : () -> LinkedRepositoryCredentials? {
  /**
   * Always null: no linked repository credentials are supplied.
   */
  override fun invoke() = null
}
