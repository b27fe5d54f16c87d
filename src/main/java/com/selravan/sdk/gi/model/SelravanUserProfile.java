package com.selravan.sdk.gi.model;

import java.io.Serializable;

import v2.c_2;

/**
 * Contains user profile data.
 */
public class SelravanUserProfile implements Serializable
{
    private static final long serialVersionUID = 1L;

    @c_2("nugt")
    private String _nugt;
    @c_2("id")
    private int _id;
    @c_2("nickname")
    private String _nickname;
    @c_2("grade")
    private int _grade;
    @c_2("language")
    private String _language;
    @c_2("test")
    private int _test;
    @c_2("activeSub")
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

    /**
     * The server sends activeSub as a string; only the exact value "1" counts as subscribed.
     */
    public boolean isActiveSubscriber()
    {
        return "1".equals(_activeSub);
    }

    public boolean isTestUser()
    {
        // Any positive test value marks a test user; 0 and negative values do not.
        return (_test > 0);
    }
}
