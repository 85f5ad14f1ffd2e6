/*
 * Builds and caches a protobuf FileDescriptor from embedded serialized data, in a static
 * initializer, with no dependencies. Unlike ConfigurationProto, it caches no per-type descriptors
 * or accessor tables; callers take what they need from getDescriptor(). ConfigurationProto lists
 * this descriptor as its dependency, so this class must finish initializing before that one links.
 */
package ru.selnetec.configuration.proto;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;

public final class ConstantsProto {
  /**
   * Set only by the assigner callback during the static block, and null before that.
   */
  private static  Descriptors.FileDescriptor  descriptor;
  static {
    // Holds the serialized descriptor as one-byte-per-character literals. Edits change the parsed
    // schema, and breaking a length prefix makes class initialization fail.
    String[] descriptorData = {
      "\n\017constants.proto\022\037ru.selnetec.configura" +
      "tion.proto*\231\001\n\010Operator\022\014\n\010EQUAL_TO\020\000\022\020\n" +
      "\014NOT_EQUAL_TO\020\001\022\020\n\014GREATER_THAN\020\002\022\r\n\tLES" +
      "S_THAN\020\003\022\034\n\030GREATER_THAN_OR_EQUAL_TO\020\004\022\031" +
      "\n\025LESS_THAN_OR_EQUAL_TO\020\005\022\013\n\007BETWEEN\020\006\022\006" +
      "\n\002IN\020\007*T\n\013BindingType\022\014\n\010CONSTANT\020\000\022\013\n\007D" +
      "ATASET\020\001\022\t\n\005LOCAL\020\002\022\013\n\007ELEMENT\020\003\022\022\n\016DATA" +
      "SET_STATUS\020\004*\222\001\n\013CachePolicy\022\013\n\007FOREVER\020" +
      "\000\022\014\n\010NO_CACHE\020\001\022\014\n\010REVISION\020\002\022\020\n\014FIVE_MI" +
      "NUTES\020\003\022\r\n\tHALF_HOUR\020\004\022\010\n\004HOUR\020\005\022\007\n\003DAY\020" +
      "\006\022\010\n\004WEEK\020\007\022\t\n\005MONTH\020\010\022\010\n\004YEAR\020\t\022\007\n\003TTL\020" +
      "\n*\306\001\n\tEventType\022\t\n\005TOUCH\020\000\022\n\n\006CHANGE\020\001\022\t" +
      "\n\005TIMER\020\002\022\007\n\003YES\020\003\022\006\n\002NO\020\004\022\n\n\006POSTED\020\005\022\t" +
      "\n\005START\020\006\022\013\n\007CREATED\020\007\022\013\n\007UPDATED\020\010\022\t\n\005A" +
      "WAKE\020\t\022\t\n\005PAUSE\020\n\022\010\n\004BACK\020\013\022\020\n\014POSTED_AS" +
      "YNC\020\014\022\020\n\014PUSH_RECEIVE\020\r\022\021\n\rPUSH_RESPONSE" +
      "\020\016*\205\002\n\nActionType\022\017\n\013MULTIACTION\020\000\022\017\n\013SH" +
      "OW_SCREEN\020\001\022\n\n\006UPDATE\020\002\022\014\n\010OPEN_URL\020\003\022\016\n" +
      "\nSET_COOKIE\020\004\022\010\n\004CALL\020\005\022\017\n\013SHOW_DIALOG\020\006" +
      "\022\016\n\nFULL_RESET\020\007\022\010\n\004POST\020\010\022\020\n\014RUN_EXTERN" +
      "AL\020\t\022\017\n\013HEADER_AUTH\020\n\022\013\n\007GO_BACK\020\013\022\017\n\013SE" +
      "ND_COOKIE\020\014\022\t\n\005TOAST\020\r\022\t\n\005BREAK\020\016\022\r\n\tCAL" +
      "CULATE\020\017\022\020\n\014CLOSE_DIALOG\020\020B9\n\037ru.selnete" +
      "c.configuration.protoB\016ConstantsProtoP\001\242" +
      "\002\003SYNb\006proto3"
    };
    // Stores the built root descriptor. Returning null means no extension registry is used to
    // re-parse it.
    Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
      new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
        @Override
        public ExtensionRegistry assignDescriptors(
            Descriptors.FileDescriptor root) {
          descriptor = root;
          return null;
        }
      };
    // The empty dependency array means the serialized data must import no other file, or building
    // throws.
    Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new Descriptors.FileDescriptor[] {
        }, assigner);
  }

  /**
   * Instances are not allowed; the class holds only static state.
   */
  private ConstantsProto() {}
  /**
   * The cast routes the call to the Lite overload instead of back into this method.
   */
  public static void registerAllExtensions(
      ExtensionRegistry registry) {
    registerAllExtensions(
        (ExtensionRegistryLite) registry);
  }
  public static Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }

  /**
   * Registers nothing, so the registry passed in is left unchanged.
   */
  public static void registerAllExtensions(
      ExtensionRegistryLite registry) {
  }
}
