// Stand-in for the mobile operator's header-enrichment sign-in service (no network here).
package ru.operator.signin;

public class HeaderSignIn {
    /** The subscriber token the operator would return: system property "headerauth.token", null when unset. */
    public static String signIn() {
        return System.getProperty("headerauth.token");
    }
}
