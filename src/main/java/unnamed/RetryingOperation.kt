package unnamed

/**
 * Exécute une tentative de [operation] et emballe son résultat.
 *
 *   - variant 0 : appelle LoadOperation.load ; en cas d'échec, produit un
 *     LoadFailure portant le compteur (relu si [retry] est vrai, sinon [attempt]).
 *   - variant 1 : appelle fetch et construit un FetchOutcome.
 */
class RetryingOperation(
    private val operation: LoadOperation,
    private val attempt: Int,
    private val variant: Int,
) : suspend (Boolean) -> Any {

    /**
     * Every variant other than 0 takes the fetch branch.
     */
    override suspend fun invoke(retry: Boolean): Any = when (variant) {
        0 -> {
            val result: LoadResult = try {
                LoadOperation.load(operation, retry)
            } catch (e: Throwable) {
                // A failure becomes a value, so a LoadOutcome is still returned.
                LoadFailure(e, if (retry) operation.attemptCounter().current() else attempt)
            }
            LoadOutcome(result, retry)
        }
        else -> {
            val value = operation.fetch()
            val count = if (retry) operation.attemptCounter().current() else attempt
            // A null value is still wrapped, with code 0.
            FetchOutcome(value?.hashCode() ?: 0, count, value)
        }
    }
}
