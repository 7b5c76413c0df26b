/*
 * Stand-in of the host platform's localized text, for running the module outside the host: one
 * text in every locale.
 */
package kd.bos.dataentity.entity;

public class LocaleString {

    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }
}
