/*
 * A read-only user profile filled by Gson from the JSON keys shown. It has no setters. Two boolean
 * flags are derived from raw fields.
 */
package com.selravan.sdk.gi.model;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

/**
 * Contains user profile data.
 */
public class SelravanUserProfile implements Serializable
{
    private static final long serialVersionUID = 1L;

    @SerializedName("nugt")
    private String _nugt;
    @SerializedName("id")
    private int _id;
    @SerializedName("nickname")
    private String _nickname;
    @SerializedName("grade")
    private int _grade;
    @SerializedName("language")
    private String _language;
    @SerializedName("test")
    private int _test;
    /**
     * Kept as a string and read only through isActiveSubscriber.
     */
    @SerializedName("activeSub")
    private String _activeSub;

    public int getGrade()
    {
        return _grade;
    }

    public int getId()
    {
        return _id;
    }

    public String getLanguage()
    {
        return _language;
    }

    public String getNickname()
    {
        return _nickname;
    }

    public String getNugt()
    {
        return _nugt;
    }

    public boolean isActiveSubscriber()
    {
        // Only the exact string "1" counts; "true", "01" or null give false.
        return "1".equals(_activeSub);
    }

    public boolean isTestUser()
    {
        // Any positive value, for example 2, marks a test user; 0 or a missing key does not.
        return (_test > 0);
    }
}
