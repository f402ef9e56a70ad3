package unnamed

/** Opération fournie par l'appelant. */
abstract class LoadOperation {
    private val counter = AttemptCounter()

    abstract fun load(): Any?

    abstract fun fetch(): Any?

    fun attemptCounter() = counter

    companion object {
        fun load(operation: LoadOperation, retry: Boolean): LoadResult {
            if (retry) operation.attemptCounter().advance()
            return LoadResult(operation.load())
        }
    }
}

/** Compteur de tentatives. */
class AttemptCounter {
    private var retries = 0

    fun advance() = retries++

    fun current() = retries
}

/** Résultat d'un chargement. */
open class LoadResult(val value: Any?)

/** Échec d'un chargement. */
class LoadFailure(val error: Throwable, val attempt: Int) : LoadResult(null)

/** Issue d'un chargement. */
data class LoadOutcome(val result: LoadResult, val retry: Boolean)

/** Issue d'une lecture. */
data class FetchOutcome(val code: Int, val count: Int, val value: Any?)
