/*
 * Stand-in for the sign-in library's AccountApplication (com.obtazo.oauth), the signed-in account.
 * Only what the project asks: whether the account holds a platinum subscription. No account is
 * signed in here, so it is not, unless a test's own call to setPlatinumAccount says so.
 */
package com.obtazo.oauth;

public class AccountApplication {
    private static final AccountApplication s_instance = new AccountApplication();
    private boolean platinum;

    public static AccountApplication getInstance() {
        return s_instance;
    }

    public synchronized boolean isPlatinumAccount() {
        return platinum;
    }

    /** Test use only. */
    public synchronized void setPlatinumAccount(boolean platinum) {
        this.platinum = platinum;
    }
}
