/*
 * Immutable holder. version is the text that UpdateDialogTask puts into the offer message.
 */
package model;

/** An app version that the server offers. */
public final class UpdateInfo {

    public final int i;
    public final String version;

    public UpdateInfo(int i, String version) { this.i = i; this.version = version; }
}
