/*
 * The web pages of the app settings screen. Their addresses are not in the code; an empty address
 * hides its row in RightSettingActivity.
 */
package dradazo.itaffy.me.dradazo.gui;

public enum AppLinks {
    INSTANCE;

    public final String aboutUrl = "";
    public final String helpUrl = "";
    public final String feedbackUrl = "";
    public final String privacyUrl = "";
}
