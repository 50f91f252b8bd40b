// Compile-only stand-in for a library internal that only unreachable code references; no behaviour.
package emoji;

import androidx.emoji2.text.EmojiCompat;

/** A font request config and its metadata loader. */
public class FontRequestConfig {
    public EmojiCompat.MetadataRepoLoader metadataLoader;
}
