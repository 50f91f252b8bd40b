/*
 * Immutable holder of a code, a text and a flag; a null text is stored as an empty string.
 */
package online.norvador.app.plugins;

public final class FlaggedText {
    public final int code;
    public final boolean flagged;
    public final String text;

    public FlaggedText(int code, String text, boolean flagged) {
        String storedText = text;
        this.code = code;
        if (text == null) {
            storedText = "";
        }

        this.text = storedText;
        this.flagged = flagged;
    }
}
