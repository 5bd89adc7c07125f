/*
 * Holds raw SQL for the agent cache: three tables, one composite index, and a nullable agentId
 * column on the existing conversation table. Room's 1→2 migration and apply run the same statement
 * list in order. rollback drops only the three tables.
 */
package app.garvimex.yuban

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * YuBanAgent cache schema. [MIGRATION_1_2] and [apply] both run
 * [upgradeStatements]; [rollback] drops the tables they create.
 */
object YuBanAgentSchema {
    /**
     * Equals the target version of MIGRATION_1_2.
     */
    const val VERSION = 2

    /**
     * Server timestamps are nullable TEXT, while cachedAt is a required INTEGER.
     */
    val CREATE_AGENT =
        "CREATE TABLE IF NOT EXISTS `yuban_agent` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `role` TEXT NOT NULL, `tone` TEXT NOT NULL, `permissions` TEXT NOT NULL, `modelTier` TEXT NOT NULL, `status` TEXT NOT NULL, `owner` TEXT NOT NULL, `running` INTEGER NOT NULL, `waitingApproval` INTEGER NOT NULL, `total` INTEGER NOT NULL, `lastActivityAt` TEXT, `createdAt` TEXT, `updatedAt` TEXT, `version` INTEGER NOT NULL, `instructions` TEXT NOT NULL, `workspaceRoot` TEXT NOT NULL, `cachedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))"

    /**
     * decidedAt is an INTEGER, unlike the TEXT expiresAt and createdAt. taskId and legacyActionId
     * may be NULL.
     */
    val CREATE_APPROVAL =
        "CREATE TABLE IF NOT EXISTS `yuban_approval` (`id` TEXT NOT NULL, `agentId` TEXT NOT NULL, `taskId` TEXT, `title` TEXT NOT NULL, `impact` TEXT NOT NULL, `kind` TEXT NOT NULL, `source` TEXT NOT NULL, `status` TEXT NOT NULL, `token` TEXT NOT NULL, `expiresAt` TEXT, `createdAt` TEXT, `legacyActionId` TEXT, `decidedAt` INTEGER, `cachedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))"

    /**
     * Because agentId leads, lookups by agentId alone or by agentId plus status can use this
     * index, but lookups by status alone cannot.
     */
    val CREATE_APPROVAL_INDEX =
        "CREATE INDEX IF NOT EXISTS `index_yuban_approval_agentId_status` ON `yuban_approval` (`agentId`, `status`)"

    /**
     * One row per notificationId; every link target is optional.
     */
    val CREATE_NOTIFICATION_LINK =
        "CREATE TABLE IF NOT EXISTS `yuban_notification_link` (`notificationId` TEXT NOT NULL, `agentId` TEXT, `taskId` TEXT, `approvalId` TEXT, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`notificationId`))"

    /**
     * Existing conversation rows get NULL, since no default is given.
     */
    val ADD_CONVERSATION_AGENT = "ALTER TABLE `conversation` ADD COLUMN `agentId` TEXT"

    /**
     * The index statement must follow CREATE_APPROVAL because it references that table.
     */
    val upgradeStatements: List<String> = listOf(
        CREATE_AGENT,
        CREATE_APPROVAL,
        CREATE_APPROVAL_INDEX,
        CREATE_NOTIFICATION_LINK,
        ADD_CONVERSATION_AGENT,
    )

    /** Drops the tables created by the upgrade; the `conversation.agentId` column stays. */
    val rollbackStatements: List<String> = listOf(
        "DROP TABLE IF EXISTS `yuban_notification_link`",
        "DROP TABLE IF EXISTS `yuban_approval`",
        "DROP TABLE IF EXISTS `yuban_agent`",
    )

    val MIGRATION_1_2: Migration = object : Migration(1, 2) {
        override fun migrate(db: SupportSQLiteDatabase) {
            upgradeStatements.forEach(db::execSQL)
        }
    }

    /**
     * Each read builds a new array.
     */
    val MIGRATIONS: Array<Migration>
        get() = arrayOf(MIGRATION_1_2)

    /**
     * The CREATE statements use IF NOT EXISTS, but the ALTER has no such guard.
     */
    fun apply(db: SupportSQLiteDatabase) {
        upgradeStatements.forEach(db::execSQL)
    }

    fun rollback(db: SupportSQLiteDatabase) {
        rollbackStatements.forEach(db::execSQL)
    }
}
