package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref

/**
 * Lit une entrée du magasin désignée par [cacheName] et range le résultat dans [holder].
 *
 *   - variant 0 : StoreDaoCall(store, key, 0)
 *   - variant 1 : StoreRepositoryCall(store, key, owner, 1)
 *   - variant 2 : StoreDaoCall(store, key, 1)
 *   - variant 3 : StoreDaoCall(store, key, 2)
 */
class CacheLookupContinuation(
    private val cacheName: String,
    private val owner: StoreRepository,
    private val holder: Ref.ObjectRef<Any?>,
    private val variant: Int,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val key = StoreQuery(cacheName)
        val store = StoreDatabase.get(owner.context).dao()
        // Variants outside 0..2, negatives included, take the last branch and behave like variant
        // 3.
        holder.element = when (variant) {
            0 -> DatabaseCalls.execute(StoreDaoCall(store, key, 0))
            // Only this branch passes owner; the others pass a mode of 0, 1 or 2.
            1 -> DatabaseCalls.execute(StoreRepositoryCall(store, key, owner, 1))
            2 -> DatabaseCalls.execute(StoreDaoCall(store, key, 1))
            else -> DatabaseCalls.execute(StoreDaoCall(store, key, 2))
        }
    }
}
