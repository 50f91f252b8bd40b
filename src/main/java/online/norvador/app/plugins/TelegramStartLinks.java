package online.norvador.app.plugins;

import java.util.regex.Pattern;

/** Builds Telegram deep links for the single allowed bot. */
public abstract class TelegramStartLinks {
    private static final String EXPECTED_BOT = "ExampleAssist_bot";
    /**
     * Exactly 43 characters from A-Z, a-z, 0-9, "_" and "-", so the token needs no URL escaping.
     */
    public static final Pattern START_TOKEN_PATTERN =
            Pattern.compile("^[A-Za-z0-9_-]{43}$");

    /** Returns a Telegram deep link, or throws if the bot or the start token is invalid. */
    static public String buildStartLink(String telegramBot, String startToken) {
        // The bot name is trimmed and compared case-insensitively, but the link always uses
        // EXPECTED_BOT, so the caller's spelling never reaches the URL.
        if (telegramBot == null || !EXPECTED_BOT.equalsIgnoreCase(telegramBot.trim())) {
            throw new IllegalArgumentException("Telegram bot is not allowlisted");
        }
        // The token is not trimmed; surrounding spaces make it fail.
        if (startToken == null || !START_TOKEN_PATTERN.matcher(startToken).matches()) {
            throw new IllegalArgumentException("Telegram start capability is invalid");
        }
        return "tg://resolve?domain=" + EXPECTED_BOT
                + "&start=" + startToken;
    }
}
