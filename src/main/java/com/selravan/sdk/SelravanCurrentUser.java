/*
 * Keeps the signed-in user's session token, id, nickname, test flag, grade, language and n2i flag
 * in static fields, each mirrored to its own local stored file through SelravanUtil. saveUserInfo
 * writes every value and stamps the time, the getters reload from those files while the in-memory
 * id is 0, and clearUserData wipes both copies. _localStoredFileDataIsUnusable blocks further
 * reloads once stored data lacked an id or token, until the next save resets it. isFresh and
 * isValidAndFresh judge the session by a three-hour window from the last save.
 */
package com.selravan.sdk;

import com.selravan.sdk.util.SelravanUtil;

import com.google.gson.annotations.SerializedName;

public final class SelravanCurrentUser
{
   /**
    * 10,800,000 ms, which fits in an int and is widened to long when added to _lastUpdatedEpoch.
    */
   private final static int THREE_HOURS = 3 * 60 * 60 * 1000;
   private final static String USER_LANGUAGE_FILE = "sdk_user_language";
   private final static String USER_TEST_FILE = "sdk_user_type";
   private final static String USER_ID_FILE = "sdk_user_id";
   private final static String USER_NICKNAME_FILE = "sdk_user_nickname";
   private final static String USER_GRADE_FILE = "sdk_user_grade";
   private final static String NUGT_FILE = "sdk_nugt";
   private final static String N2I_FILE = "sdk_n2i";

   /**
    * Once true, restoreUserInfoFromLocal returns at once, so the getters hand back in-memory
    * values without rereading the files.
    */
   private static boolean _localStoredFileDataIsUnusable = false;
   /**
    * Set only by saveUserInfo and reset to 0 by clearUserData, after which isFresh is false for
    * any present-day clock.
    */
   private static long _lastUpdatedEpoch;

   private static String _nugt;
   private static int _userGrade;
   private static int _userId;
   private static String _userLanguage;
   private static String _userNickname;
   private static int _userTest;
   private static boolean _n2i;

   private SelravanCurrentUser()
   {
   }

   public static void clearUserData()
   {
      // Set first so no getter reloads the old values from disk; each setter then overwrites its
      // file, the token as the text "null" via setNUGT. The n2i flag and its file are left as they
      // are.
      _localStoredFileDataIsUnusable = true;

      _lastUpdatedEpoch = 0;

      setNUGT("");
      setUserId(0);
      setUserNickname("");
      setUserTest(0);
      setUserGrade(0);
      setUserLanguage("");
   }

   public static String getNUGT()
   {
      // An id of 0 means not loaded, so each getter asks for a reload from the files until a
      // non-zero id is in memory.
      if (_userId == 0)
      {
         restoreUserInfoFromLocal();
      }
      return _nugt;
   }

   public static int getUserGrade()
   {
      if (_userId == 0)
      {
         restoreUserInfoFromLocal();
      }
      return _userGrade;
   }

   public static int getUserId()
   {
      if (_userId == 0)
      {
         restoreUserInfoFromLocal();
      }
      return _userId;
   }

   public static String getUserLanguage()
   {
      if (_userId == 0)
      {
         restoreUserInfoFromLocal();
      }
      return _userLanguage;
   }

   public static String getUserNickname()
   {
      if (_userId == 0)
      {
         restoreUserInfoFromLocal();
      }
      return _userNickname;
   }

   public static boolean isFresh()
   {
      // Example: a save at t ms stays fresh until t + 10,800,000, three hours later.
      return System.currentTimeMillis() < _lastUpdatedEpoch + THREE_HOURS;
   }

   public static boolean isN2i()
   {
      // Only false triggers a file read, so once the n2i file is found non-empty the result stays
      // true for the life of the process.
      if (!_n2i)
      {
         _n2i = !SelravanUtil.isEmpty(SelravanUtil.readFromLocalStoredFile(N2I_FILE));
      }
      return _n2i;
   }

   public static boolean isTestUser()
   {
      if (_userId == 0)
      {
         restoreUserInfoFromLocal();
      }
      // Any positive stored value counts as a test user; 0 and negatives do not.
      return _userTest > 0;
   }

   public static boolean isValidAndFresh()
   {
      // All four must hold: saved within three hours, stored data not marked unusable, a non-zero
      // id and a token that SelravanUtil.isEmpty accepts.
      return isFresh() && !_localStoredFileDataIsUnusable && _userId != 0 && !SelravanUtil.isEmpty(_nugt);
   }

   private static void restoreUserInfoFromLocal()
   {
      if (_localStoredFileDataIsUnusable)
      {
         return;
      }

      _nugt = SelravanUtil.readFromLocalStoredFile(NUGT_FILE);

      final String userIdString = SelravanUtil.readFromLocalStoredFile(USER_ID_FILE);
      // A missing or empty file keeps the current value; non-numeric text makes Integer.parseInt
      // throw NumberFormatException, which reaches the calling getter.
      if (userIdString != null && !userIdString.equals(""))
      {
         _userId = Integer.parseInt(userIdString);
      }

      _userNickname = SelravanUtil.readFromLocalStoredFile(USER_NICKNAME_FILE);

      final String userTestString = SelravanUtil.readFromLocalStoredFile(USER_TEST_FILE);
      if (userTestString != null && !userTestString.equals(""))
      {
         _userTest = Integer.parseInt(userTestString);
      }

      final String userGradeString = SelravanUtil.readFromLocalStoredFile(USER_GRADE_FILE);
      if (userGradeString != null && !userGradeString.equals(""))
      {
         _userGrade = Integer.parseInt(userGradeString);
      }

      // Read only while still null, so once set, even to "" by clearUserData, the language is not
      // reloaded here.
      if (_userLanguage == null)
      {
         _userLanguage = SelravanUtil.readFromLocalStoredFile(USER_LANGUAGE_FILE);
      }

      if (!_n2i)
      {
         _n2i = !SelravanUtil.isEmpty(SelravanUtil.readFromLocalStoredFile(N2I_FILE));
      }

      // Without both an id and a token the stored session cannot be used; clearing also sets the
      // flag, so later getter calls skip this reload.
      if (_userId == 0 || SelravanUtil.isEmpty(_nugt))
      {
         _localStoredFileDataIsUnusable = true;
         clearUserData();
      }
   }

   public static void saveUserInfo(final String nugt, final int userId, final String nickname, final int test, final int grade, final String language, final boolean n2i)
   {
      SelravanUtil.sdkLog("saveUserInfo() start");

      // Stamped before the writes so isFresh counts the three hours from this call.
      _lastUpdatedEpoch = System.currentTimeMillis();

      setNUGT(nugt);
      setUserId(userId);
      _localStoredFileDataIsUnusable = false;
      setUserNickname(nickname);
      setUserTest(test);
      setUserGrade(grade);
      setUserLanguage(language);
      // A false n2i leaves an earlier enabled flag in place; nothing here clears it.
      if (n2i)
      {
         setN2iEnabled();
      }

      SelravanUtil.sdkLog("saveUserInfo() end");
   }

   public static void setN2iEnabled()
   {
      _n2i = true;
      // Any non-empty content reads back as enabled; "1" is just that marker.
      SelravanUtil.writeToLocalStoredFile(N2I_FILE, "1");
   }

   private static void setNUGT(final String nugt)
   {
      // Input rejected by SelravanUtil.isEmpty is kept as the four-letter text "null", so the
      // token in memory and on disk is never empty after this call.
      _nugt = (SelravanUtil.isEmpty(nugt) ? "null" : nugt);
      if (SelravanUtil.writeToLocalStoredFile(NUGT_FILE, _nugt))
      {
         _localStoredFileDataIsUnusable = true;
      }
   }

   private static void setUserGrade(final int userGrade)
   {
      _userGrade = userGrade;
      SelravanUtil.writeToLocalStoredFile(USER_GRADE_FILE, String.valueOf(_userGrade));
   }

   private static void setUserId(final int userId)
   {
      _userId = userId;
      if (SelravanUtil.writeToLocalStoredFile(USER_ID_FILE, String.valueOf(_userId)))
      {
         _localStoredFileDataIsUnusable = true;
      }
   }

   private static void setUserLanguage(final String userLanguage)
   {
      _userLanguage = userLanguage;
      SelravanUtil.writeToLocalStoredFile(USER_LANGUAGE_FILE, _userLanguage);
   }

   private static void setUserNickname(final String userNickname)
   {
      _userNickname = userNickname;
      SelravanUtil.writeToLocalStoredFile(USER_NICKNAME_FILE, _userNickname);
   }

   private static void setUserTest(final int userTest)
   {
      _userTest = userTest;
      SelravanUtil.writeToLocalStoredFile(USER_TEST_FILE, String.valueOf(_userTest));
   }

   /**
    * Gson mapping of the user JSON, each field bound to the key in its annotation; n2i arrives as
    * a number while saveUserInfo takes a boolean, so the caller converts it.
    */
   public static class JsonResponse
   {
      @SerializedName("nugt")
      public String nugt;
      @SerializedName("id")
      public int id;
      @SerializedName("nickname")
      public String nickname;
      @SerializedName("test")
      public int test;
      @SerializedName("grade")
      public int grade;
      @SerializedName("language")
      public String language;
      @SerializedName("n2i")
      public int n2i;
   }
}
