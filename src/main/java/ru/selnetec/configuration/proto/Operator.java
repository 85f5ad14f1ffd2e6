/*
 * Enumerates comparison operators as a protobuf enum with wire numbers 0 to 7, plus UNRECOGNIZED
 * for unknown numbers. Numbers map to constants through forNumber, which the value map and the
 * deprecated valueOf reuse, and descriptors come from enum type 0 of the ConstantsProto file
 * descriptor.
 */
package ru.selnetec.configuration.proto;

import com.google.protobuf.Descriptors;
import com.google.protobuf.Internal;
import com.google.protobuf.ProtocolMessageEnum;

/**
 * <pre>
 * Операторы сравнения
 * </pre>
 */
public enum Operator implements ProtocolMessageEnum {
  EQUAL_TO(0),
  NOT_EQUAL_TO(1),
  GREATER_THAN(2),
  LESS_THAN(3),
  GREATER_THAN_OR_EQUAL_TO(4),
  LESS_THAN_OR_EQUAL_TO(5),
  BETWEEN(6),
  IN(7),
  UNRECOGNIZED(-1),
  ;

  public static final int EQUAL_TO_VALUE = 0;
  public static final int NOT_EQUAL_TO_VALUE = 1;
  public static final int GREATER_THAN_VALUE = 2;
  public static final int LESS_THAN_VALUE = 3;
  public static final int GREATER_THAN_OR_EQUAL_TO_VALUE = 4;
  public static final int LESS_THAN_OR_EQUAL_TO_VALUE = 5;
  public static final int BETWEEN_VALUE = 6;
  public static final int IN_VALUE = 7;


  @Override
  public final int getNumber() {
    // The guard keeps the -1 marker of UNRECOGNIZED from being reported as an operator number.
    if (this == UNRECOGNIZED) {
      throw new java.lang.IllegalArgumentException(
          "Can't get the number of an unknown enum value.");
    }
    return value;
  }

  /**
   * @deprecated Use {@link #forNumber(int)} instead.
   */
  @Deprecated
  public static Operator valueOf(int value) {
    return forNumber(value);
  }

  /**
   * Unknown numbers yield null, not UNRECOGNIZED: forNumber(6) is BETWEEN, while forNumber(8) or
   * forNumber(-1) is null.
   */
  public static Operator forNumber(int value) {
    switch (value) {
      case 0: return EQUAL_TO;
      case 1: return NOT_EQUAL_TO;
      case 2: return GREATER_THAN;
      case 3: return LESS_THAN;
      case 4: return GREATER_THAN_OR_EQUAL_TO;
      case 5: return LESS_THAN_OR_EQUAL_TO;
      case 6: return BETWEEN;
      case 7: return IN;
      default: return null;
    }
  }

  public static Internal.EnumLiteMap<Operator>
      internalGetValueMap() {
    return internalValueMap;
  }
  /**
   * Anonymous map kept in a static field so internalGetValueMap hands out one shared instance.
   */
  private static final Internal.EnumLiteMap<
      Operator> internalValueMap =
        new Internal.EnumLiteMap<Operator>() {
          public Operator findValueByNumber(int number) {
            return Operator.forNumber(number);
          }
        };

  public final Descriptors.EnumValueDescriptor
      getValueDescriptor() {
    return getDescriptor().getValues().get(ordinal());
  }
  public final Descriptors.EnumDescriptor
      getDescriptorForType() {
    return getDescriptor();
  }
  public static final Descriptors.EnumDescriptor
      getDescriptor() {
    return ConstantsProto.getDescriptor().getEnumTypes().get(0);
  }

  private static final Operator[] VALUES = values();

  public static Operator valueOf(
      Descriptors.EnumValueDescriptor desc) {
    if (desc.getType() != getDescriptor()) {
      throw new java.lang.IllegalArgumentException(
        "EnumValueDescriptor is not for this type.");
    }
    // Index -1 maps to UNRECOGNIZED; any other index selects from VALUES by declaration order, so
    // index 7 yields IN.
    if (desc.getIndex() == -1) {
      return UNRECOGNIZED;
    }
    return VALUES[desc.getIndex()];
  }

  /**
   * Wire number passed to the constructor; it is -1 only for UNRECOGNIZED.
   */
  private final int value;

  private Operator(int value) {
    this.value = value;
  }
}
