/*
 * Holds provider configurations: built-in templates, plus saved entries and the active id exposed
 * as StateFlows. Suspend operations save an entry, list models and test a connection.
 */
package app.garvimex.digest

import kotlinx.coroutines.flow.StateFlow

interface LlmProviders {
    val templates: List<ProviderTemplate>
    val saved: StateFlow<List<SavedProvider>>
    val activeId: StateFlow<String>

    suspend fun save(id: String?, templateId: String?, name: String, baseUrl: String, model: String, key: String?, balanceUrl: String, balancePath: String): String
    fun delete(id: String)
    fun activate(id: String)
    fun move(id: String, toIndex: Int)
    suspend fun models(id: String?, baseUrl: String, key: String?): List<String>
    suspend fun test(id: String?, baseUrl: String, model: String, key: String?): Result<String>
}
