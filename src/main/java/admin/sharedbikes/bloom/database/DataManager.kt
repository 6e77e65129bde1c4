/*
 * Keeps lock records, held as BikeData, in a local SQLite table and reads them back by MAC
 * address. Each method of Lock borrows the shared SQLiteOpenHelperManager instance through use,
 * which opens the database for that block. @Synchronized makes all of them share one monitor, so
 * calls from different threads run one at a time.
 */
package admin.sharedbikes.bloom.database

import admin.sharedbikes.bloom.api.bikelist.BikeData
import admin.sharedbikes.bloom.database.TableStructure.Lock.DESCRIPTION
import admin.sharedbikes.bloom.database.TableStructure.Lock.ID
import admin.sharedbikes.bloom.database.TableStructure.Lock.LOCK_TYPE
import admin.sharedbikes.bloom.database.TableStructure.Lock.LOCK_VERSION
import admin.sharedbikes.bloom.database.TableStructure.Lock.MAC_ADDRESS
import admin.sharedbikes.bloom.database.TableStructure.Lock.MODEL
import admin.sharedbikes.bloom.database.TableStructure.Lock.NAME
import admin.sharedbikes.bloom.database.TableStructure.Lock.TABLE_NAME
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.update

class DataManager {
    object Lock {

        /**
         * Writes all seven columns. Because id is the primary key, an id that is already stored
         * makes SQLiteDatabase.insert reject the row and return -1 instead of replacing it.
         */
        @Synchronized
        fun saveLock(lockData: BikeData) {
            SQLiteOpenHelperManager.instance.use {
                insert(
                    TABLE_NAME,
                    ID to lockData.id,
                    NAME to lockData.name,
                    LOCK_TYPE to lockData.lockType,
                    MAC_ADDRESS to lockData.macAddress,
                    DESCRIPTION to lockData.description,
                    LOCK_VERSION to lockData.lockTypeVersion,
                    MODEL to lockData.model)
            }
        }

        /**
         * Rewrites every column except id on the row whose id matches; if no row matches, nothing
         * changes.
         */
        @Synchronized
        fun updateLock(lockData: BikeData, id: Int) {
            SQLiteOpenHelperManager.instance.use {
                update(
                    TABLE_NAME,
                    NAME to lockData.name,
                    LOCK_TYPE to lockData.lockType,
                    MAC_ADDRESS to lockData.macAddress,
                    DESCRIPTION to lockData.description,
                    LOCK_VERSION to lockData.lockTypeVersion,
                    MODEL to lockData.model)
                    .whereArgs("id = {lockId}", "lockId" to id).exec()
            }
        }


        @Synchronized
        fun saveLocks(locks: List<BikeData>?) {
            // A null list does nothing. Each nested saveLock call takes the same monitor again,
            // which reentrant locking allows.
            locks?.forEach {
                saveLock(it)
            }
        }

        @Synchronized
        fun clearTable() {
            SQLiteOpenHelperManager.instance.use {
                // A null where clause and null arguments delete every row but keep the table.
                delete(TABLE_NAME, null, null)
            }
        }

        @Synchronized
        fun getBike(mac: String?): BikeData? {
            // A null mac returns null without running a query.
            if (mac == null) return null

            val list = SQLiteOpenHelperManager.instance.use {
                select(TABLE_NAME)
                        .whereArgs("macAddress = {macAddress} ",
                                "macAddress" to mac)
                        .exec {
                            parseList(classParser<BikeData>())
                        }
            }
            // When several rows share the mac, the first row returned is used.
            if (list.isNotEmpty()) return list[0]

            return null
        }
    }
}
