package yo.app

import yo.host.BillingServiceFactoryImpl
import yo.lib.mp.model.YoModel

/**
 * Hands the model the factory that builds this app's store billing services.
 */
object BillingSetup {
    fun installBillingFactory() {
        YoModel.billingServiceFactory = BillingServiceFactoryImpl()
    }
}
