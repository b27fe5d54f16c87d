/*
 * The outcome of a purchase as a billing service reports it to BillingCallback.
 */
package app.selravan;

public enum PurchaseState
{
	PURCHASED, CANCELED
}
