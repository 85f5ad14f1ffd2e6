/*
 * Enumerates event kinds as a protobuf enum with wire numbers 0 to 14, plus UNRECOGNIZED for
 * numbers this code does not know. forNumber maps a number to a constant by switch, the value map
 * and the deprecated valueOf delegate to it, and the descriptor methods tie each constant to enum
 * type 3 of the ConstantsProto file descriptor.
 */
package ru.selnetec.configuration.proto;

import com.google.protobuf.Descriptors;
import com.google.protobuf.Internal;
import com.google.protobuf.ProtocolMessageEnum;

/**
 * <pre>
 * Событие
 * </pre>
 */
public enum EventType implements ProtocolMessageEnum {
  TOUCH(0),
  CHANGE(1),
  TIMER(2),
  YES(3),
  NO(4),
  POSTED(5),
  START(6),
  CREATED(7),
  UPDATED(8),
  AWAKE(9),
  PAUSE(10),
  BACK(11),
  POSTED_ASYNC(12),
  PUSH_RECEIVE(13),
  PUSH_RESPONSE(14),
  /**
   * UNRECOGNIZED carries -1 only as a marker; getNumber refuses it and forNumber never returns it.
   */
  UNRECOGNIZED(-1),
  ;

  public static final int TOUCH_VALUE = 0;
  public static final int CHANGE_VALUE = 1;
  public static final int TIMER_VALUE = 2;
  public static final int YES_VALUE = 3;
  public static final int NO_VALUE = 4;
  public static final int POSTED_VALUE = 5;
  public static final int START_VALUE = 6;
  public static final int CREATED_VALUE = 7;
  public static final int UPDATED_VALUE = 8;
  public static final int AWAKE_VALUE = 9;
  public static final int PAUSE_VALUE = 10;
  public static final int BACK_VALUE = 11;
  public static final int POSTED_ASYNC_VALUE = 12;
  public static final int PUSH_RECEIVE_VALUE = 13;
  public static final int PUSH_RESPONSE_VALUE = 14;


  @Override
  public final int getNumber() {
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
  public static EventType valueOf(int value) {
    return forNumber(value);
  }

  /**
   * Unknown numbers give null rather than UNRECOGNIZED, so callers must check: forNumber(12) is
   * POSTED_ASYNC, forNumber(15) is null.
   */
  public static EventType forNumber(int value) {
    switch (value) {
      case 0: return TOUCH;
      case 1: return CHANGE;
      case 2: return TIMER;
      case 3: return YES;
      case 4: return NO;
      case 5: return POSTED;
      case 6: return START;
      case 7: return CREATED;
      case 8: return UPDATED;
      case 9: return AWAKE;
      case 10: return PAUSE;
      case 11: return BACK;
      case 12: return POSTED_ASYNC;
      case 13: return PUSH_RECEIVE;
      case 14: return PUSH_RESPONSE;
      default: return null;
    }
  }

  public static Internal.EnumLiteMap<EventType>
      internalGetValueMap() {
    return internalValueMap;
  }
  private static final Internal.EnumLiteMap<
      EventType> internalValueMap =
        new Internal.EnumLiteMap<EventType>() {
          public EventType findValueByNumber(int number) {
            return EventType.forNumber(number);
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
    // Index 3 depends on this enum's position among the file's enum types; Operator uses index 0.
    return ConstantsProto.getDescriptor().getEnumTypes().get(3);
  }

  /**
   * Cached once so valueOf(descriptor) avoids the fresh array copy that values() returns on every
   * call.
   */
  private static final EventType[] VALUES = values();

  public static EventType valueOf(
      Descriptors.EnumValueDescriptor desc) {
    if (desc.getType() != getDescriptor()) {
      throw new java.lang.IllegalArgumentException(
        "EnumValueDescriptor is not for this type.");
    }
    // A descriptor index of -1 marks a value outside the known set.
    if (desc.getIndex() == -1) {
      return UNRECOGNIZED;
    }
    // Relies on descriptor indices matching declaration order, so a descriptor at index 2 yields
    // TIMER.
    return VALUES[desc.getIndex()];
  }

  private final int value;

  private EventType(int value) {
    this.value = value;
  }
}
