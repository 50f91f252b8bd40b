/*
 * Holds the constants of a color appearance model's viewing conditions and builds one shared
 * DEFAULT instance in the static initializer. That block reads the white point, RGB matrix and
 * background luminance from ColorAppearanceConstants and derives adapting luminance, degree of
 * discount, luminance-level adaptation, background ratio and induction factors, then the
 * achromatic response of white. The constructor only stores its arguments, and rgbDiscount is kept
 * as the passed array.
 */
package app.color;

/**
 * Precomputed viewing-condition parameters for the color appearance model.
 */
public final class ViewingConditions {
    /**
     * Built once at class load; its fields are final, but the elements of its rgbDiscount array
     * can still be changed.
     */
    public static final ViewingConditions DEFAULT;
    public final float backgroundRatio;
    public final float achromaticWhite;
    public final float brightnessInduction;
    public final float chromaInduction;
    public final float surround;
    public final float chromaticInduction;
    public final float[] rgbDiscount;
    public final float luminanceAdaptation;
    public final float luminanceAdaptationRoot;
    public final float baseExponent;

    static {
        float[] whitePoint = ColorAppearanceConstants.whitePoint;
        // Adapting luminance is the background luminance scaled by a fixed factor and divided by
        // 100.
        float adaptingLuminance = (float) (ColorAppearanceConstants.backgroundLuminance() * 63.66197723675813 / 100.0);
        float[][] matrix = ColorAppearanceConstants.rgbMatrix;
        float whiteX = whitePoint[0];
        float whiteY = whitePoint[1];
        float whiteZ = whitePoint[2];
        // White point converted into the model's RGB space.
        float redWhite = matrix[0][2] * whiteZ + (matrix[0][1] * whiteY + matrix[0][0] * whiteX);
        float greenWhite = matrix[1][2] * whiteZ + (matrix[1][1] * whiteY + matrix[1][0] * whiteX);
        float blueWhite = whiteZ * matrix[2][2] + (whiteY * matrix[2][1] + whiteX * matrix[2][0]);
        // The condition compares two constants, so surround is always 0.69.
        float surround = 1.0f >= 0.9d ? 0.69f : 0.655f;
        // Degree of discount is 1 minus 0.2777778 times exp((-La - 42) / 92), clamped to [0, 1]; a
        // larger adapting luminance pushes it toward 1.
        float discount = (1.0f - ((float) Math.exp(((-adaptingLuminance) - 42.0f) / 92.0f)) * 0.2777778f) * 1.0f;
        if (discount > 1.0d) {
            discount = 1.0f;
        } else if (discount < 0.0d) {
            discount = 0.0f;
        }
        // Each channel blends full white normalization (100 / white channel) with no change (1) by
        // the discount; with discount 1 and a white channel of 95 the factor is 100 / 95 ≈ 1.053.
        float[] rgbDiscount = {100.0f / redWhite * discount + 1.0f - discount, 100.0f / greenWhite * discount + 1.0f - discount, 100.0f / blueWhite * discount + 1.0f - discount};
        // k = 1 / (5La + 1) falls from 1 toward 0 as La grows; k^4 weights La directly, while (1 -
        // k^4)^2 weights 0.1 times the cube root of 5La.
        float k = 1.0f / ((5.0f * adaptingLuminance) + 1.0f);
        float k4 = k * k * k * k;
        float k4Complement = 1.0f - k4;
        float luminanceAdaptation = 0.1f * k4Complement * k4Complement * ((float) Math.cbrt(adaptingLuminance * 5.0d)) + k4 * adaptingLuminance;
        // Example: with a background ratio of 0.2, baseExponent = 1.48 + 0.447 = 1.927 and
        // brightnessInduction = 0.725 / 0.725 ≈ 1.0.
        float backgroundRatio = ColorAppearanceConstants.backgroundLuminance() / whitePoint[1];
        float baseExponent = ((float) Math.sqrt(backgroundRatio)) + 1.48f;
        float brightnessInduction = 0.725f / ((float) Math.pow(backgroundRatio, 0.2d));
        float[] adaptedFactors = {(float) Math.pow(rgbDiscount[0] * luminanceAdaptation * redWhite / 100.0d, 0.42d), (float) Math.pow(rgbDiscount[1] * luminanceAdaptation * greenWhite / 100.0d, 0.42d), (float) Math.pow(rgbDiscount[2] * luminanceAdaptation * blueWhite / 100.0d, 0.42d)};
        float redFactor = adaptedFactors[0];
        float greenFactor = adaptedFactors[1];
        float blueFactor = adaptedFactors[2];
        // Each adapted factor F passes through the compression 400F / (F + 27.13), which keeps
        // positive responses below 400.
        float[] adaptedWhite = {redFactor * 400.0f / (redFactor + 27.13f), greenFactor * 400.0f / (greenFactor + 27.13f), 400.0f * blueFactor / (blueFactor + 27.13f)};
        float redGreenSum = adaptedWhite[0] * 2.0f + adaptedWhite[1];
        // The achromatic white is (2R + G + 0.05B) from the compressed white, scaled by
        // brightnessInduction.
        float achromaticWhite = (adaptedWhite[2] * 0.05f + redGreenSum) * brightnessInduction;
        // DEFAULT passes brightnessInduction for both induction fields, 1.0 as chromaticInduction
        // and the fourth root of luminanceAdaptation.
        DEFAULT = new ViewingConditions(backgroundRatio, achromaticWhite, brightnessInduction, brightnessInduction, surround, 1.0f, rgbDiscount, luminanceAdaptation, (float) Math.pow(luminanceAdaptation, 0.25d), baseExponent);
    }

    public ViewingConditions(float backgroundRatio, float achromaticWhite, float brightnessInduction, float chromaInduction, float surround, float chromaticInduction, float[] rgbDiscount, float luminanceAdaptation, float luminanceAdaptationRoot, float baseExponent) {
        this.backgroundRatio = backgroundRatio;
        this.achromaticWhite = achromaticWhite;
        this.brightnessInduction = brightnessInduction;
        this.chromaInduction = chromaInduction;
        this.surround = surround;
        this.chromaticInduction = chromaticInduction;
        this.rgbDiscount = rgbDiscount;
        this.luminanceAdaptation = luminanceAdaptation;
        this.luminanceAdaptationRoot = luminanceAdaptationRoot;
        this.baseExponent = baseExponent;
    }
}
