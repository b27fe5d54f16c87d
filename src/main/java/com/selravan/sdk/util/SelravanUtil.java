package com.selravan.sdk.util;

import android.util.Log;

import com.selravan.sdk.SelravanAndroidSdk;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class SelravanUtil
{
    private SelravanUtil()
    {
    }

    public static void sdkLog(String message)
    {
        Log.i("SelravanSdk", message);
    }

    public static boolean isEmpty(String text)
    {
        return (text == null) || text.isEmpty();
    }

    /**
     * Reads a file of the SDK context's files folder; null when it can't be read.
     */
    public static String readFromLocalStoredFile(String fileName)
    {
        try
        {
            File file = new File(SelravanAndroidSdk.getSdkContext().getFilesDir(), fileName);
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
        }
        catch (IOException e)
        {
            sdkLog("readFromLocalStoredFile() " + fileName + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Writes a file of the SDK context's files folder, a null value as empty; true once written.
     */
    public static boolean writeToLocalStoredFile(String fileName, String value)
    {
        try
        {
            File file = new File(SelravanAndroidSdk.getSdkContext().getFilesDir(), fileName);
            Files.write(file.toPath(), (value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
            return true;
        }
        catch (IOException e)
        {
            sdkLog("writeToLocalStoredFile() " + fileName + ": " + e.getMessage());
            return false;
        }
    }
}
