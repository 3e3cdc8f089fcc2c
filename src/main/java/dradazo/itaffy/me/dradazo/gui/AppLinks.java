/*
 * The web pages of the app settings screen, on the maker's web host; an empty address hides its
 * row in RightSettingActivity.
 */
package dradazo.itaffy.me.dradazo.gui;

public enum AppLinks {
    INSTANCE;

    public final String aboutUrl = "https://www.vendor.example/about.html";
    public final String helpUrl = "https://www.vendor.example/help.html";
    public final String feedbackUrl = "https://www.vendor.example/feedback.html";
    public final String privacyUrl = "https://www.vendor.example/privacy.html";
}
