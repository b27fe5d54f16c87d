/*
 * Billing modes; DEFAULT is the only value declared.
 */
package app.selravan;

public enum BillingMode
{
	DEFAULT
}
