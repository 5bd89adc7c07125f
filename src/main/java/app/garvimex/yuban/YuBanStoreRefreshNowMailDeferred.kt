/*
 * Fetches the mailbox from the API and returns the result without handling it.
 */
package app.garvimex.yuban

internal suspend fun YuBanStore.refreshNowMailDeferred(): ApiResult<List<MailItem>> =
    api.mailbox()
