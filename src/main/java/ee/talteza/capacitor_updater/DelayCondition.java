/*
 * Holds a delay condition as an int kind plus a string value, with equality and hashing over both
 * fields and a readable form. Kinds 1 to 4 print as background, kill, nativeVersion and date, and
 * any other kind prints as null.
 */
package ee.talteza.capacitor_updater;

import java.util.Objects;

import online.norvador.app.plugins.CallStatusCodes;

public final class DelayCondition {

    public String value;
    public int kind;

    @Override
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof DelayCondition) {
            final DelayCondition delayCondition = (DelayCondition) o;
            return this.kind == delayCondition.kind && Objects.equals(this.value, delayCondition.value);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        Integer kindHash;
        // Kind 0 hashes as null and any other kind as kind minus one, so kind 2 with value "x"
        // hashes like (1, "x"). Equal objects share a kind, so they still hash alike.
        if (kind == 0) {
            kindHash = null;
        }
        else {
            kindHash = kind - 1;
        }
        return Objects.hash(new Object[] { kindHash, this.value });
    }

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder("DelayCondition{kind=");
        String kindName;
        if (kind != 1) {
            if (kind != 2) {
                if (kind != 3) {
                    if (kind != 4) {
                        kindName = "null";
                    }
                    else {
                        kindName = "date";
                    }
                }
                else {
                    kindName = "nativeVersion";
                }
            }
            else {
                kindName = "kill";
            }
        }
        else {
            kindName = "background";
        }
        return CallStatusCodes.appendBoth(sb.append(kindName).append(", value='"), this.value, "'}");
    }
}
