package chart.series;

/// Implements a type that aids the series in obtaining values
/// suitable for the current style. 

public final class Defaults {
  /**
   * Single shared instance; the constructor is private.
   */
  public static final Defaults DEFAULT = new Defaults();

  /// the first default index
  public final int FIRST;
  /// Identificator of the zero index
  public final int ZERO;
  /// The second default index to be returned
  public final int SECOND;
  /// The neutral index
  public final int NEUTRAL;
  /// The third default index to be returned
  public final int THIRD;
  /// The fourth default index to be returned
  public final int FOURTH;
  /// The fifth default index to be returned
  public final int FIFTH;
  /// Index of the y value that renderers draw
  public final int index;
  
  private Defaults() {    
    // Several names share a value: FIRST, ZERO and NEUTRAL are 0, SECOND and THIRD are 1.
    FIRST = 0;
    ZERO = 0;
    SECOND = 1;
    NEUTRAL = 0;
    THIRD = 1;
    FOURTH = 2;
    FIFTH = 3;
    index = 0;
  }
}
