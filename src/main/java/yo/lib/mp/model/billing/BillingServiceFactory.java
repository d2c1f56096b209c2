/*
 * Abstract factory that builds a BillingService for a given name.
 */
package yo.lib.mp.model.billing;

import rs.lib.mp.billing.BillingService;

public abstract class BillingServiceFactory {
    public abstract BillingService createBillingService(String name);
}
