/*
 * A failure outcome that holds its output Data, which is Data.EMPTY when none is given; equality,
 * hashing and the text form all depend only on that data.
 */
package app.dispatch;

import androidx.work.Data;

public final class FailureResult extends Result {
    public final Data outputData;

    public FailureResult(Data outputData) {
        this.outputData = outputData;
    }

    public FailureResult() {
        this(Data.EMPTY);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null) {
            return false;
        }
        // Classes are compared exactly, so equality holds only against another FailureResult whose
        // output data is equal.
        if (FailureResult.class != other.getClass()) {
            return false;
        }
        return this.outputData.equals(((FailureResult) other).outputData);
    }

    @Override
    public int hashCode() {
        // The class-name hash is weighted ahead of the data hash, so equal data always yields an
        // equal hash, as equals requires.
        return FailureResult.class.getName().hashCode() * 31 + this.outputData.hashCode();
    }

    @Override
    public String toString() {
        return "Failure {mOutputData=" + this.outputData + '}';
    }
}
