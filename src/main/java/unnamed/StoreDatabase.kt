/*
 * Keeps entries of name, value and time in a SQLite file and reads them as Callables.
 * StoreDatabase is a lazily built, process-wide helper. StoreDaoCall returns one entry's value,
 * time or presence. StoreRepositoryCall turns the value into a File under the cache or files
 * directory. DatabaseCalls runs any Callable on Dispatchers.IO.
 */
package unnamed

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File
import java.util.concurrent.Callable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Dépôt du magasin. */
class StoreRepository(val context: Context)

/** Clé d'une entrée. */
class StoreQuery(val cacheName: String)

/** Magasin SQLite store.db. */
class StoreDatabase private constructor(context: Context) : SQLiteOpenHelper(context, "store.db", null, 1) {
    /**
     * name is the primary key, so inserting an existing name throws.
     */
    override fun onCreate(db: SQLiteDatabase) =
        db.execSQL("CREATE TABLE entries(name TEXT PRIMARY KEY, value TEXT, time INTEGER)")

    /**
     * Upgrades leave the table as it is.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    fun dao(): SQLiteDatabase = readableDatabase

    companion object {
        private var instance: StoreDatabase? = null

        /**
         * Synchronized so two first callers cannot build two helpers; holding the application
         * context keeps no activity alive.
         */
        @Synchronized
        fun get(context: Context) = instance ?: StoreDatabase(context.applicationContext).also { instance = it }
    }
}

/** Appels au magasin, sur Dispatchers.IO. */
object DatabaseCalls {
    suspend fun <T> execute(call: Callable<T>): T = withContext(Dispatchers.IO) { call.call() }
}

/** Valeur (mode 0), heure (mode 1) ou présence (mode 2) de l'entrée [key]. */
class StoreDaoCall(private val store: SQLiteDatabase, private val key: StoreQuery, private val mode: Int) : Callable<Any?> {
    override fun call(): Any? =
        store.rawQuery("SELECT value, time FROM entries WHERE name = ?", arrayOf(key.cacheName)).use {
            // False when no row matches; names are unique, so at most one row comes back.
            val found = it.moveToFirst()
            // Any mode other than 0 or 1 gives the presence flag, e.g. mode 2 gives true or false.
            when (mode) {
                0 -> if (found) it.getString(0) else null
                1 -> if (found) it.getLong(1) else null
                else -> found
            }
        }
}

/** Fichier nommé par l'entrée [key], dans le cache en mode 1. */
class StoreRepositoryCall(
    private val store: SQLiteDatabase, private val key: StoreQuery, private val owner: StoreRepository, private val mode: Int,
) : Callable<File?> {
    /**
     * A missing entry or null value gives null; otherwise, value a.bin with mode 1 yields
     * cacheDir/a.bin, and any other mode uses filesDir.
     */
    override fun call() = (StoreDaoCall(store, key, 0).call() as String?)?.let {
        File(if (mode == 1) owner.context.cacheDir else owner.context.filesDir, it)
    }
}
