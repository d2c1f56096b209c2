/*
 * Maps a store id to a billing service. The Play id gives GoogleBillingManager, and both RuStore
 * ids share RuStoreBillingManager.
 */
package yo.host

import rs.lib.mp.billing.BillingService
import rs.lib.mp.billing.StoreNames
import yo.host.billing.GoogleBillingManager
import yo.host.billing.RuStoreBillingManager
import yo.lib.mp.model.billing.BillingServiceFactory

class BillingServiceFactoryImpl: BillingServiceFactory() {
    /**
     * A new manager is built on each call. An unknown id throws IllegalStateException.
     */
    override fun createBillingService(id: String): BillingService {
        when (id) {
            StoreNames.getPlay() -> return GoogleBillingManager()
            StoreNames.getRuStore() -> return RuStoreBillingManager()
            StoreNames.getRuStoreNew() -> return RuStoreBillingManager()
            else -> error("Unexpected id=$id")
        }
    }
}
