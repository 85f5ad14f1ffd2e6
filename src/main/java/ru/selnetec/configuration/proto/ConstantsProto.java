package ru.selnetec.configuration.proto;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;

/**
 * Holds the descriptor of constants.proto, which defines enums such as Operator and CachePolicy.
 * ConfigurationProto's messages use these enums, so this file must be built before that one.
 */
public final class ConstantsProto {
  /**
   * Written only by the assigner callback below. It is null if read before the static initializer
   * has finished.
   */
  private static  Descriptors.FileDescriptor  descriptor;
  static {
    String[] descriptorData = {
      "\n\017constants.proto\022\033ru.mgts.configuration" +
              ".proto*\231\001\n\010Operator\022\014\n\010EQUAL_TO\020\000\022\020\n\014NOT_" +
              "EQUAL_TO\020\001\022\020\n\014GREATER_THAN\020\002\022\r\n\tLESS_THA" +
              "N\020\003\022\034\n\030GREATER_THAN_OR_EQUAL_TO\020\004\022\031\n\025LESS" +
              "_THAN_OR_EQUAL_TO\020\005\022\013\n\007BETWEEN\020\006\022\006\n\002IN\020\007*" +
              "T\n\013BindingType\022\014\n\010CONSTANT\020\000\022\013\n\007DATASET\020" +
              "\001\022\t\n\005LOCAL\020\002\022\013\n\007ELEMENT\020\003\022\022\n\016DATASET_STAT" +
              "US\020\004*\222\001\n\013CachePolicy\022\013\n\007FOREVER\020\000\022\014\n\010NO_C" +
              "ACHE\020\001\022\014\n\010REVISION\020\002\022\020\n\014FIVE_MINUTES\020\003\022\r" +
              "\n\tHALF_HOUR\020\004\022\010\n\004HOUR\020\005\022\007\n\003DAY\020\006\022\010\n\004WEEK\020" +
              "\007\022\t\n\005MONTH\020\010\022\010\n\004YEAR\020\t\022\007\n\003TTL\020\n*\205\001\n\tEventT" +
              "ype\022\t\n\005TOUCH\020\000\022\n\n\006CHANGE\020\001\022\t\n\005TIMER\020\002\022\007\n\003Y" +
              "ES\020\003\022\006\n\002NO\020\004\022\n\n\006POSTED\020\005\022\t\n\005START\020\006\022\013\n\007CRE" +
              "ATED\020\007\022\013\n\007UPDATED\020\010\022\t\n\005AWAKE\020\t\022\t\n\005PAUSE\020\n*" +
              "\205\002\n\nActionType\022\017\n\013MULTIACTION\020\000\022\017\n\013SHOW_S" +
              "CREEN\020\001\022\n\n\006UPDATE\020\002\022\014\n\010OPEN_URL\020\003\022\016\n\nSET_" +
              "COOKIE\020\004\022\010\n\004CALL\020\005\022\017\n\013SHOW_DIALOG\020\006\022\016\n\nF" +
              "ULL_RESET\020\007\022\010\n\004POST\020\010\022\020\n\014RUN_EXTERNAL\020\t\022\017" +
              "\n\013HEADER_AUTH\020\n\022\013\n\007GO_BACK\020\013\022\017\n\013SEND_COOK" +
              "IE\020\014\022\t\n\005TOAST\020\r\022\t\n\005BREAK\020\016\022\r\n\tCALCULATE\020\017\022" +
              "\020\n\014CLOSE_DIALOG\020\020B\030B\016ConstantsProtoP\001\242\002\003S" +
              "YNb\006proto3"
    };
    Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
      new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
        @Override
        public ExtensionRegistry assignDescriptors(
            Descriptors.FileDescriptor root) {
          descriptor = root;
          // Returning null means no extension registry is needed to re-parse options.
          return null;
        }
      };
    // The dependency array is empty because this file imports nothing. That lets it be built on
    // its own, ahead of files that depend on it.
    Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new Descriptors.FileDescriptor[] {
        }, assigner);
  }

  /**
   * The class has only static members and is not meant to be instantiated.
   */
  private ConstantsProto() {}
  public static void registerAllExtensions(
      ExtensionRegistry registry) {
    // The cast picks the Lite overload. Without it, the call would recurse into itself.
    registerAllExtensions(
        (ExtensionRegistryLite) registry);
  }
  public static Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }

  /**
   * Empty because this file defines no extensions.
   */
  public static void registerAllExtensions(
      ExtensionRegistryLite registry) {
  }
}
