package app.garvimex.push

internal object LinkedCredentialsProvider : () -> LinkedRepositoryCredentials? {
  /**
   * Always null: no linked repository credentials are supplied.
   */
  override fun invoke() = null
}
