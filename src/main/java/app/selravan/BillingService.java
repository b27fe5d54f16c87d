/*
 * Marks a billing service as a BillingHelper and adds no members of its own.
 */
package app.selravan;

import services.BillingHelper;

public interface BillingService extends BillingHelper
{
}
