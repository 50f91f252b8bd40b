package online.norvador.app.plugins;

/**
 * Mutable holder for a fix to check and report; every field is zero until the owner sets it.
 */
public final class LocationFix {
    public double latitude;
    public double longitude;
    public float accuracy;
    public int percent;
    public String source;
}
