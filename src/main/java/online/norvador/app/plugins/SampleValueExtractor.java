package online.norvador.app.plugins;

import java.util.function.ToDoubleFunction;

public final class SampleValueExtractor implements ToDoubleFunction {
    public final int mode;

  public SampleValueExtractor(int mode) {
    this.mode = mode;
  }

  @Override
  public final double applyAsDouble(Object sample) {
      // Mode 0 gives the computed weight, 1 gives the latitude, and any other mode gives the
      // longitude.
      switch(this.mode) {
          case 0:
              return CallHelper.computeWeight((RttRangeSample)sample);
          case 1:
              return ((RttRangeSample)sample).latitude;
          default:
              return ((RttRangeSample)sample).longitude;
      }
  }
}
