/*
 * Precompiled regular expressions for session, credential, location, device and contact data: SDP
 * bodies, ICE candidates, tokens, JWT-shaped strings, network and cell ids, coordinates, MAC and
 * IPv4 addresses, emails, phone numbers and long opaque strings.
 */
package app.callui;

import java.util.regex.Pattern;

public abstract class SensitiveDataPatterns {
    public static final Pattern sdpSession = Pattern.compile("(?is)(?:^|[\\s\\\"'{])v=0(?:\\\\r\\\\n|\\r?\\n).*(?:m=(?:audio|video)|a=ice-(?:ufrag|pwd)|a=fingerprint)");
    public static final Pattern iceCandidate = Pattern.compile("(?i)(?:a=)?candidate:[^\\r\\n]*(?:\\\\r\\\\n)?");

    public static final Pattern bearerToken = Pattern.compile("(?i)(\\bBearer\\s+)[A-Za-z0-9._~+/=-]+");
    /**
     * Group 1 holds the key and separator, group 2 the opening quote and group 3 the value; the
     * backreference makes the closing quote match the opening one, and the lazy .*? stops at its
     * first repeat.
     */
    public static final Pattern quotedTokenAssignment = Pattern.compile("(?i)([\\\"']?(?:authorization|auth(?:entication)?|bearer|jwt|fcm(?:[_-]?token)?|access[_-]?token|refresh[_-]?token|token|ice[_-]?(?:pwd|ufrag))[\\\"']?\\s*(?::|=)\\s*)([\\\"'])(.*?)\\2");
    /**
     * Unlike the quoted form, the key may be followed by plain whitespace, as in token abc123, and
     * the value in group 2 ends at whitespace, a comma, quote, semicolon, brace or bracket.
     */
    public static final Pattern tokenAssignment = Pattern.compile("(?i)(\\b(?:authorization|auth(?:entication)?|bearer|jwt|fcm(?:[_-]?token)?|access[_-]?token|refresh[_-]?token|token|ice[_-]?(?:pwd|ufrag))\\b[\\\"']?\\s*(?:(?::|=)\\s*|\\s+)[\\\"']?)([^\\s,\\\"';}\\]]+)");
    public static final Pattern jwt = Pattern.compile("(?<![A-Za-z0-9_-])[A-Za-z0-9_-]{10,}\\.[A-Za-z0-9_-]{10,}\\.[A-Za-z0-9_-]{10,}(?![A-Za-z0-9_-])");

    public static final Pattern quotedCellIdAssignment = Pattern.compile("(?i)([\\\"']?(?:bssid|ssid|mcc|mnc|lac|tac|cid|nci|cell[_-]?id|physical[_-]?cell[_-]?id)[\\\"']?\\s*(?::|=)\\s*)([\\\"'])(.*?)\\2");
    public static final Pattern cellIdAssignment = Pattern.compile("(?i)(\\b(?:bssid|ssid|mcc|mnc|lac|tac|cid|nci|cell[_-]?id|physical[_-]?cell[_-]?id)\\b[\\\"']?\\s*(?::|=)\\s*[\\\"']?)([^\\s,\\\"';}\\]]+)");
    public static final Pattern latLonAssignment = Pattern.compile("(?i)(\\b(?:lat|latitude|lon|lng|longitude)\\b[\\\"']?\\s*(?::|=)\\s*[\\\"']?)[-+]?\\d{1,3}(?:\\.\\d+)?");
    /**
     * Each number needs at least four decimal places, so 52.5200, 13.4050 matches and 52.52, 13.40
     * does not.
     */
    public static final Pattern coordinatePair = Pattern.compile("(?<![\\d.])[-+]?\\d{1,3}\\.\\d{4,}\\s*,\\s*[-+]?\\d{1,3}\\.\\d{4,}(?![\\d.])");
    public static final Pattern macAddress = Pattern.compile("(?i)(?<![0-9a-f])(?:[0-9a-f]{2}:){5}[0-9a-f]{2}(?![0-9a-f])");

    public static final Pattern email = Pattern.compile("(?i)\\b[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}\\b");
    public static final Pattern phoneNumber = Pattern.compile("(?<![\\w.])(?:\\+?\\d[\\d ()-]{8,}\\d)(?!\\w)");
    public static final Pattern ipv4Address = Pattern.compile("(?<![\\d.])(?:\\d{1,3}\\.){3}\\d{1,3}(?![\\d.])");
    public static final Pattern longOpaqueToken = Pattern.compile("(?<![A-Za-z0-9_-])[A-Za-z0-9_-]{80,}(?![A-Za-z0-9_-])");
}
