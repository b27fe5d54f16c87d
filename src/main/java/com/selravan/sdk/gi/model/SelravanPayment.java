/*
 * Payment data whose fields map to JSON keys through Gson. The caller fills the item fields
 * through setPaymentCreationData. The id, "next" and transaction URL have no setters here, so only
 * deserialization fills them. A payment then either completes without a browser when "next" is
 * "put", or has its transaction URL opened in a browser.
 */
package com.selravan.sdk.gi.model;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.selravan.sdk.SelravanAndroidSdk;
import com.selravan.sdk.util.SelravanUtil;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

/**
 * Holds data used for Payments.
 */
public class SelravanPayment implements Serializable
{
    private static final long serialVersionUID = 1L;

    @SerializedName("paymentId")
    private String _paymentId;
    @SerializedName("skuId")
    private String _skuId;
    @SerializedName("name")
    private String _name;
    @SerializedName("price")
    private int _price;
    @SerializedName("imgUrl")
    private String _imgUrl;
    @SerializedName("description")
    private String _description;
    @SerializedName("message")
    private String _message;
    
    /**
     * Both fields tell the caller how to finish the payment.
     */
    @SerializedName("next")
    private String _next;
    @SerializedName("transactionUrl")
    private String _transactionUrl;

    public String getPaymentId()
    {
        return _paymentId;
    }

    public boolean canBeCompletedWithoutBrowser()
    {
        // Case-insensitive: "PUT" gives true, while null or any other value gives false.
        return "put".equalsIgnoreCase(_next);
    }

    public void openTransactionUrlInBrowser(Context context)
    {
        if (SelravanUtil.isEmpty(_transactionUrl))
        {
            SelravanUtil.sdkLog("openTransactionUrlInBrowser() attempted on a payment object without a transactionUrl");
            // Throws instead of silently doing nothing, so a caller that skipped the
            // canBeCompletedWithoutBrowser check fails loudly.
            throw new RuntimeException("transactionUrl is empty.");
        }

        // Parameters are joined with "&", so the stored URL must already carry a query string.
        // Example: "…?t=1" becomes "…?t=1&apn=<package name>&n2i=1", or the same without "&n2i=1"
        // when isN2I() is false.
        String url = _transactionUrl + "&apn=" + context.getPackageName() + (SelravanAndroidSdk.isN2I() ? "&n2i=1" : "");
        SelravanUtil.sdkLog("openTransactionUrlInBrowser() url: " + url);
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Android needs NEW_TASK to start an activity from a context that is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Sets the item data used to create the payment.
     * @param skuId the ID of the SKU
     * @param name the item name
     * @param price the item price
     * @param imgUrl the item image URL, must begin with http/https
     * @param description the item description
     * @param message the custom message
     */
    public void setPaymentCreationData(String skuId, String name, int price, String imgUrl, String description, String message)
    {
        // The first failing check throws before any field is assigned, so the object is either
        // fully updated or left unchanged. Price, description and message are not checked; a price
        // of 0 or below is accepted.
        if (SelravanUtil.isEmpty(skuId))
        {
            throw new RuntimeException("item skuId cannot be empty!");
        }
        else if (SelravanUtil.isEmpty(name))
        {
            throw new RuntimeException("item name cannot be empty!");
        }
        else if (SelravanUtil.isEmpty(imgUrl))
        {
            throw new RuntimeException("item imgUrl cannot be empty!");
        }
        else if (!imgUrl.startsWith("http"))
        {
            throw new RuntimeException("item imgUrl must begin with http/https");
        }
        else
        {
            _skuId = skuId;
            _name = name;
            _price = price;
            _imgUrl = imgUrl;
            _description = description;
            _message = message;
        }
    }
}
