// Stand-in for the platform library's Account: the account and subscription values that
// ConnectionConstants.setSubscriptionDates stored from a server reply. Each getter reads the
// preferences the account was loaded from, and each setter writes them.
package com.dynseolibrary.account;

import android.content.Context;
import android.content.SharedPreferences;

import com.dynseolibrary.platform.AppManager;
import com.dynseolibrary.tools.Tools;

import java.util.Date;

public class Account {

    public static final String KEY_SUBSCRIPTION_STATE = "subscriptionState";
    public static final String KEY_BEGIN_SUBSCRIPTION = "beginSubscription";
    public static final String KEY_END_SUBSCRIPTION = "endSubscription";
    public static final String KEY_SUBS_PURCHASE_TOKEN = "subsPurchaseToken";
    public static final String KEY_MODE = "mode";
    public static final String KEY_USER_ID = "userId";
    public static final String KEY_INSTITUTION = "institution";
    public static final String KEY_INSTITUTION_TYPE = "institutionType";
    public static final String KEY_PSEUDO = "pseudo";
    public static final String KEY_EMAIL = "email";

    private final SharedPreferences prefs;

    private Account(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public static Account loadAccount(SharedPreferences prefs) {
        return new Account(prefs);
    }

    /**
     * True when both dates are stored and now lies between them.
     */
    public boolean isDateValid() {
        Date begin = Tools.parseDate(getBeginSubscription());
        Date end = Tools.parseDate(getEndSubscription());
        if (begin == null || end == null) {
            return false;
        }
        Date now = new Date();
        return !now.before(begin) && !now.after(end);
    }

    public String getBeginSubscription() {
        return prefs.getString(KEY_BEGIN_SUBSCRIPTION, null);
    }

    public String getEndSubscription() {
        return prefs.getString(KEY_END_SUBSCRIPTION, null);
    }

    public void setBeginSubscription(String date) {
        putOrRemove(KEY_BEGIN_SUBSCRIPTION, date);
    }

    public void setEndSubscription(String date) {
        putOrRemove(KEY_END_SUBSCRIPTION, date);
    }

    public void setSubscriptionState(String state) {
        putOrRemove(KEY_SUBSCRIPTION_STATE, state);
    }

    public String getSubsPurchaseToken() {
        return prefs.getString(KEY_SUBS_PURCHASE_TOKEN, "");
    }

    public void setSubsPurchaseToken(String token) {
        putOrRemove(KEY_SUBS_PURCHASE_TOKEN, token);
    }

    public int getUserId() {
        return prefs.getInt(KEY_USER_ID, -1);
    }

    public boolean isHome() {
        return "home".equals(getInstitutionType());
    }

    public boolean isModeVisit() {
        return "visit".equals(prefs.getString(KEY_MODE, ""));
    }

    public String getInstitution() {
        return prefs.getString(KEY_INSTITUTION, null);
    }

    public String getInstitutionType() {
        return prefs.getString(KEY_INSTITUTION_TYPE, null);
    }

    public String getInstitutionOrPseudo() {
        String institution = getInstitution();
        if (institution != null && !institution.isEmpty()) {
            return institution;
        }
        return getPseudo();
    }

    public String getPseudo() {
        return prefs.getString(KEY_PSEUDO, null);
    }

    public String getEmail() {
        return prefs.getString(KEY_EMAIL, null);
    }

    /**
     * True without a user id, except in visit mode, where the guest counts as an account.
     */
    public boolean hasNoAccount(Context context) {
        if (AppManager.getAppManager(context).isVisit()) {
            return false;
        }
        return getUserId() == -1;
    }

    private void putOrRemove(String key, String value) {
        if (value == null) {
            prefs.edit().remove(key).apply();
        } else {
            prefs.edit().putString(key, value).apply();
        }
    }
}
