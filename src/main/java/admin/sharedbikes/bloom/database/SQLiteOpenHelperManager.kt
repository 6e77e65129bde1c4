/*
 * Opens the BloomDb database at schema version 2 through a single, lazily built helper and defines
 * the lock table it holds. The first read of instance builds the helper from App.instance, so
 * App.instance must be set by then. Android then calls onCreate for a new database and onUpgrade
 * when the stored version is older.
 */
package admin.sharedbikes.bloom.database

import admin.sharedbikes.bloom.App
import admin.sharedbikes.bloom.database.TableStructure.Lock.DESCRIPTION
import admin.sharedbikes.bloom.database.TableStructure.Lock.ID
import admin.sharedbikes.bloom.database.TableStructure.Lock.LOCK_TYPE
import admin.sharedbikes.bloom.database.TableStructure.Lock.LOCK_VERSION
import admin.sharedbikes.bloom.database.TableStructure.Lock.MAC_ADDRESS
import admin.sharedbikes.bloom.database.TableStructure.Lock.MODEL
import admin.sharedbikes.bloom.database.TableStructure.Lock.NAME
import admin.sharedbikes.bloom.database.TableStructure.Lock.TABLE_NAME
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import org.jetbrains.anko.db.INTEGER
import org.jetbrains.anko.db.ManagedSQLiteOpenHelper
import org.jetbrains.anko.db.PRIMARY_KEY
import org.jetbrains.anko.db.TEXT
import org.jetbrains.anko.db.createTable
import org.jetbrains.anko.db.dropTable

class SQLiteOpenHelperManager(
        context: Context = App.instance!!)
    : ManagedSQLiteOpenHelper(context, "BloomDb", null, 2) {

    companion object {
        /**
         * Both lazy and the Holder object defer construction until first access, and every caller
         * gets the same helper.
         */
        val instance by lazy { Holder.INSTANCE }
    }

    override fun onCreate(db: SQLiteDatabase?) {
        // Passing true for ifNotExists keeps this from failing when the table already exists.
        db?.createTable(TABLE_NAME, true,
            ID to INTEGER + PRIMARY_KEY,
            NAME to TEXT,
            LOCK_TYPE to TEXT,
            MAC_ADDRESS to TEXT,
            DESCRIPTION to TEXT,
            LOCK_VERSION to TEXT,
            MODEL to TEXT)
    }

    /**
     * Any upgrade discards every stored lock row. The columns here repeat onCreate, so the two
     * must change together.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        //dropping the bike table & recreating it
        db?.dropTable(TABLE_NAME)
        db?.createTable(TABLE_NAME, true,
            ID to INTEGER + PRIMARY_KEY,
            NAME to TEXT,
            LOCK_TYPE to TEXT,
            MAC_ADDRESS to TEXT,
            DESCRIPTION to TEXT,
            LOCK_VERSION to TEXT,
            MODEL to TEXT)
    }

    /**
     * This is used because instance of the class is only created on the first use instead of in
     * the start of the app.
     */
    private object Holder {
        val INSTANCE = SQLiteOpenHelperManager()
    }

}
