// Stand-in for Anko SQLite (org.jetbrains.anko.db): the helper, table DDL and query builders, run on SQLiteDatabase with ? bindings.
package org.jetbrains.anko.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

abstract class ManagedSQLiteOpenHelper(ctx: Context, name: String?, factory: SQLiteDatabase.CursorFactory?, version: Int)
    : SQLiteOpenHelper(ctx, name, factory, version) {
    /**
     * Closes the helper after every call, a nested one too, whereas Anko counts opens and closes
     * only when the outermost use ends.
     */
    @Synchronized
    fun <T> use(f: SQLiteDatabase.() -> T): T = try { writableDatabase.f() } finally { close() }
}

class SqlType(val name: String) {
    operator fun plus(m: SqlType) = SqlType("$name ${m.name}")
}

val INTEGER = SqlType("INTEGER")
val TEXT = SqlType("TEXT")
val PRIMARY_KEY = SqlType("PRIMARY KEY")

fun SQLiteDatabase.createTable(tableName: String, ifNotExists: Boolean = false, vararg columns: Pair<String, SqlType>) =
    execSQL("CREATE TABLE ${if (ifNotExists) "IF NOT EXISTS " else ""}`$tableName`(${columns.joinToString { "${it.first} ${it.second.name}" }})")

fun SQLiteDatabase.dropTable(tableName: String, ifExists: Boolean = false) =
    execSQL("DROP TABLE ${if (ifExists) "IF EXISTS " else ""}`$tableName`")

/**
 * Only null and Int keep their type here; any other value, Long and ByteArray included, is stored
 * as its toString, whereas Anko puts each supported type as it is and throws on others.
 */
private fun Array<out Pair<String, Any?>>.toContentValues() = ContentValues().also { cv ->
    forEach { (k, v) -> if (v == null) cv.putNull(k) else if (v is Int) cv.put(k, v) else cv.put(k, v.toString()) }
}

fun SQLiteDatabase.insert(tableName: String, vararg values: Pair<String, Any?>): Long =
    insert(tableName, null, values.toContentValues())

fun SQLiteDatabase.update(tableName: String, vararg values: Pair<String, Any?>) = UpdateQueryBuilder(this, tableName, values)

fun SQLiteDatabase.select(tableName: String) = SelectQueryBuilder(this, tableName)

abstract class QueryBuilder(protected val db: SQLiteDatabase, protected val table: String) {
    protected var where: String? = null
    protected var args: Array<String>? = null

    /** Turns each "{name}" into a ? bound to the named value. */
    protected fun bind(select: String, named: Array<out Pair<String, Any>>) {
        val values = named.toMap()
        val bound = ArrayList<String>()
        where = Regex("\\{(\\w+)\\}").replace(select) { bound.add(values.getValue(it.groupValues[1]).toString()); "?" }
        args = bound.toTypedArray()
    }
}

class UpdateQueryBuilder(db: SQLiteDatabase, table: String, private val values: Array<out Pair<String, Any?>>) : QueryBuilder(db, table) {
    fun whereArgs(select: String, vararg args: Pair<String, Any>) = apply { bind(select, args) }
    fun exec(): Int = db.update(table, values.toContentValues(), where, args)
}

class SelectQueryBuilder(db: SQLiteDatabase, table: String) : QueryBuilder(db, table) {
    fun whereArgs(select: String, vararg args: Pair<String, Any>) = apply { bind(select, args) }
    fun <T> exec(f: Cursor.() -> T): T = db.query(table, null, where, args, null, null, null).use(f)
}

interface RowParser<out T> {
    fun parseRow(columns: Array<Any?>): T
}

fun <T : Any> Cursor.parseList(parser: RowParser<T>): List<T> {
    val list = ArrayList<T>()
    while (moveToNext()) list.add(parser.parseRow(Array(columnCount) {
        when (getType(it)) {
            Cursor.FIELD_TYPE_NULL -> null
            Cursor.FIELD_TYPE_INTEGER -> getLong(it)
            Cursor.FIELD_TYPE_FLOAT -> getDouble(it)
            Cursor.FIELD_TYPE_BLOB -> getBlob(it)
            else -> getString(it)
        }
    }))
    return list
}

inline fun <reified T : Any> classParser(): RowParser<T> = classParser(T::class.java)

/** Builds rows through the one public constructor whose parameters are all primitives, boxed numbers or strings. */
fun <T> classParser(clazz: Class<T>): RowParser<T> {
    val ctor = clazz.constructors.single { c ->
        c.parameterTypes.isNotEmpty() && !c.isVarArgs && c.parameterTypes.all {
            it.isPrimitive || it == String::class.java || Number::class.java.isAssignableFrom(it)
        }
    }
    val types = ctor.parameterTypes
    return object : RowParser<T> {
        @Suppress("UNCHECKED_CAST")
        override fun parseRow(columns: Array<Any?>) = ctor.newInstance(*Array(columns.size) {
            val v = columns[it]
            if (v is Long && (types[it] == Int::class.javaPrimitiveType || types[it] == Int::class.javaObjectType)) v.toInt() else v
        }) as T
    }
}
