package app.garvimex.yuban

/** 取档位列表；拉不到给空。 */
internal suspend fun YuBanAgentStore.loadDetailTiers(): List<ModelTierInfo> =
    (api.tiers() as? ApiResult.Ok)?.value ?: emptyList()
