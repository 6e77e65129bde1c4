/*
 * Holds the table and column names shared by the helper's schema and DataManager's queries, so
 * changing a value changes the column that both use.
 */
package admin.sharedbikes.bloom.database

class TableStructure {
    object Lock {
        const val TABLE_NAME = "TableStructure"
        const val ID = "id"
        const val NAME = "name"
        const val LOCK_TYPE = "lockTYpe"
        const val MAC_ADDRESS = "macAddress"
        const val LOCK_VERSION = "lock_version"
        const val MODEL = "model"
        const val DESCRIPTION = "description"
    }
}
