/*
 * Builds the protobuf FileDescriptor for the configuration schema from an embedded serialized
 * descriptor, linking it against the ConstantsProto descriptor it depends on. It then caches a
 * Descriptor and a reflective FieldAccessorTable for each message type and nested map-entry type.
 * All of this runs once, in the static initializer, the first time the class is used. The order
 * inside that block matters: the builder call stores the root descriptor through the assigner
 * callback, and only after that can getDescriptor() be indexed to fill the per-type fields.
 */
package ru.selnetec.configuration.proto;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;

public final class ConfigurationProto {
  /**
   * Not final because it is assigned from inside the assigner callback rather than directly. It is
   * null until the build call in the static block runs that callback, and getDescriptor() simply
   * returns it.
   */
  private static  Descriptors.FileDescriptor  descriptor;
  /**
   * Descriptor and accessor-table fields come in pairs, one pair per message type, and are
   * package-visible and final. Each is set exactly once in the static block below.
   */
  static final Descriptors.Descriptor
    internal_static_ru_selnetec_configuration_proto_Application_descriptor;
  /**
   * A FieldAccessorTable pairs each field of its descriptor, in order, with a camel-case name used
   * to find that field's accessor methods for reflective get, set and has calls.
   */
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_ru_selnetec_configuration_proto_Application_fieldAccessorTable;
  /**
   * Map fields are represented by a nested entry message type with key and value fields. This one
   * is reached through the parent's nested types, not through the file's top-level list.
   */
  static final Descriptors.Descriptor
    internal_static_ru_selnetec_configuration_proto_Application_SettingsEntry_descriptor;
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_ru_selnetec_configuration_proto_Application_SettingsEntry_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_ru_selnetec_configuration_proto_Element_descriptor;
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_ru_selnetec_configuration_proto_Element_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_ru_selnetec_configuration_proto_Element_CacheParamsEntry_descriptor;
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_ru_selnetec_configuration_proto_Element_CacheParamsEntry_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_ru_selnetec_configuration_proto_Configuration_descriptor;
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_ru_selnetec_configuration_proto_Configuration_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_ru_selnetec_configuration_proto_Event_descriptor;
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_ru_selnetec_configuration_proto_Event_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_ru_selnetec_configuration_proto_Action_descriptor;
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_ru_selnetec_configuration_proto_Action_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_ru_selnetec_configuration_proto_Condition_descriptor;
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_ru_selnetec_configuration_proto_Condition_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_ru_selnetec_configuration_proto_Dataset_descriptor;
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_ru_selnetec_configuration_proto_Dataset_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_ru_selnetec_configuration_proto_Dataset_CacheParamsEntry_descriptor;
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_ru_selnetec_configuration_proto_Dataset_CacheParamsEntry_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_ru_selnetec_configuration_proto_DatasetRow_descriptor;
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_ru_selnetec_configuration_proto_DatasetRow_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_ru_selnetec_configuration_proto_Binding_descriptor;
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_ru_selnetec_configuration_proto_Binding_fieldAccessorTable;

  static {
    // Holds the serialized file descriptor as string literals, one character per byte. The library
    // joins the parts before parsing, so where the splits fall is irrelevant. Any edit to the text
    // changes the parsed schema. Because the encoding is length-prefixed, altering a string's
    // length without adjusting its prefixes makes parsing fail when the class loads.
    String[] descriptorData = {
      "\n\023configuration.proto\022\037ru.selnetec.confi" +
      "guration.proto\032\017constants.proto\"\347\003\n\013Appl" +
      "ication\022:\n\010elements\030\001 \003(\0132(.ru.selnetec." +
      "configuration.proto.Element\022\027\n\017menu_elem" +
      "ent_id\030\002 \001(\004\022\017\n\007preload\030\003 \003(\004\022L\n\010setting" +
      "s\030\004 \003(\0132:.ru.selnetec.configuration.prot" +
      "o.Application.SettingsEntry\022:\n\010datasets\030" +
      "\005 \003(\0132(.ru.selnetec.configuration.proto." +
      "Dataset\022\020\n\010revision\030\006 \001(\004\0228\n\007actions\030\007 \003" +
      "(\0132\'.ru.selnetec.configuration.proto.Act" +
      "ion\022\031\n\021widget_element_id\030\010 \001(\004\022\030\n\020option" +
      "al_param_1\030\t \001(\t\0226\n\006events\030\n \003(\0132&.ru.se" +
      "lnetec.configuration.proto.Event\032/\n\rSett" +
      "ingsEntry\022\013\n\003key\030\001 \001(\t\022\r\n\005value\030\002 \001(\t:\0028" +
      "\001\"\300\002\n\007Element\022\022\n\nelement_id\030\001 \001(\004\022F\n\016con" +
      "figurations\030\002 \003(\0132..ru.selnetec.configur" +
      "ation.proto.Configuration\022B\n\014cache_polic" +
      "y\030\003 \001(\0162,.ru.selnetec.configuration.prot" +
      "o.CachePolicy\022\020\n\010revision\030\004 \001(\004\022O\n\014cache" +
      "_params\030\005 \003(\01329.ru.selnetec.configuratio" +
      "n.proto.Element.CacheParamsEntry\0322\n\020Cach" +
      "eParamsEntry\022\013\n\003key\030\001 \001(\t\022\r\n\005value\030\002 \001(\t" +
      ":\0028\001\"\353\002\n\rConfiguration\022\030\n\020configuration_" +
      "id\030\001 \001(\004\022\020\n\010template\030\002 \001(\r\022:\n\010children\030\003" +
      " \003(\0132(.ru.selnetec.configuration.proto.E" +
      "lement\022>\n\nconditions\030\004 \003(\0132*.ru.selnetec" +
      ".configuration.proto.Condition\022:\n\010bindin" +
      "gs\030\005 \003(\0132(.ru.selnetec.configuration.pro" +
      "to.Binding\022\023\n\013dataset_ids\030\006 \003(\004\022\027\n\017main_" +
      "dataset_id\030\007 \001(\004\022\020\n\010priority\030\010 \001(\r\0226\n\006ev" +
      "ents\030\t \003(\0132&.ru.selnetec.configuration.p" +
      "roto.Event\"\213\001\n\005Event\022\014\n\004type\030\001 \001(\r\0228\n\007ac" +
      "tions\030\002 \003(\0132\'.ru.selnetec.configuration." +
      "proto.Action\022:\n\010bindings\030\003 \003(\0132(.ru.seln" +
      "etec.configuration.proto.Binding\"\315\001\n\006Act" +
      "ion\022\014\n\004type\030\001 \001(\r\022:\n\010bindings\030\002 \003(\0132(.ru" +
      ".selnetec.configuration.proto.Binding\022>\n" +
      "\nconditions\030\003 \003(\0132*.ru.selnetec.configur" +
      "ation.proto.Condition\0229\n\010children\030\004 \003(\0132" +
      "\'.ru.selnetec.configuration.proto.Action" +
      "\"\204\001\n\tCondition\022;\n\010operator\030\001 \001(\0162).ru.se" +
      "lnetec.configuration.proto.Operator\022:\n\010b" +
      "indings\030\002 \003(\0132(.ru.selnetec.configuratio" +
      "n.proto.Binding\"\301\002\n\007Dataset\022\022\n\ndataset_i" +
      "d\030\001 \001(\004\0229\n\004rows\030\002 \003(\0132+.ru.selnetec.conf" +
      "iguration.proto.DatasetRow\022B\n\014cache_poli" +
      "cy\030\003 \001(\0162,.ru.selnetec.configuration.pro" +
      "to.CachePolicy\022\020\n\010revision\030\004 \001(\004\022\014\n\004keys" +
      "\030\005 \003(\t\022O\n\014cache_params\030\006 \003(\01329.ru.selnet" +
      "ec.configuration.proto.Dataset.CachePara" +
      "msEntry\0322\n\020CacheParamsEntry\022\013\n\003key\030\001 \001(\t" +
      "\022\r\n\005value\030\002 \001(\t:\0028\001\"\034\n\nDatasetRow\022\016\n\006fie" +
      "lds\030\001 \003(\t\"5\n\007Binding\022\014\n\004type\030\001 \001(\r\022\r\n\005va" +
      "lue\030\002 \001(\t\022\r\n\005index\030\003 \001(\rB=\n\037ru.selnetec." +
      "configuration.protoB\022ConfigurationProtoP" +
      "\001\242\002\003SYNb\006proto3"
    };
    // The callback receives the fully built and cross-linked FileDescriptor and stores it in the
    // static field. Returning null tells the library there is no extension registry to re-parse
    // the descriptor with.
    Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
      new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
        @Override
        public ExtensionRegistry assignDescriptors(
            Descriptors.FileDescriptor root) {
          descriptor = root;
          return null;
        }
      };
    // Parses the data and resolves references against the listed dependency. Calling
    // ConstantsProto.getDescriptor() here forces that class to initialize first, so its descriptor
    // is non-null when linking. The dependency array must match what the serialized data imports,
    // or the build throws and class initialization fails.
    Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new Descriptors.FileDescriptor[] {
          ru.selnetec.configuration.proto.ConstantsProto.getDescriptor(),
        }, assigner);
    // The indices into getMessageTypes() follow the declaration order inside the embedded
    // descriptor: 0 Application, 1 Element, 2 Configuration, 3 Event, 4 Action, 5 Condition, 6
    // Dataset, 7 DatasetRow, 8 Binding. If a type is added or reordered in the data, every later
    // index here must shift with it. Otherwise a field would silently hold the wrong type's
    // Descriptor.
    internal_static_ru_selnetec_configuration_proto_Application_descriptor =
      getDescriptor().getMessageTypes().get(0);
    // The name array must match the descriptor's fields in count and order. Here there are ten
    // names for Application's ten fields, so the first, "Elements", maps to field 0. A missing or
    // extra entry misaligns every accessor after it.
    internal_static_ru_selnetec_configuration_proto_Application_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_ru_selnetec_configuration_proto_Application_descriptor,
        new String[] { "Elements", "MenuElementId", "Preload", "Settings", "Datasets", "Revision", "Actions", "WidgetElementId", "OptionalParam1", "Events", });
    // Application's settings map entry is its first nested type. Its table has just the two names
    // Key and Value, the same as every map entry type in this file.
    internal_static_ru_selnetec_configuration_proto_Application_SettingsEntry_descriptor =
      internal_static_ru_selnetec_configuration_proto_Application_descriptor.getNestedTypes().get(0);
    internal_static_ru_selnetec_configuration_proto_Application_SettingsEntry_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_ru_selnetec_configuration_proto_Application_SettingsEntry_descriptor,
        new String[] { "Key", "Value", });
    // Element is the second top-level type; its table lists five field names.
    internal_static_ru_selnetec_configuration_proto_Element_descriptor =
      getDescriptor().getMessageTypes().get(1);
    internal_static_ru_selnetec_configuration_proto_Element_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_ru_selnetec_configuration_proto_Element_descriptor,
        new String[] { "ElementId", "Configurations", "CachePolicy", "Revision", "CacheParams", });
    // Element's nested type 0 is its cache_params map entry. It is a distinct type from Dataset's
    // entry of the same simple name, so the two pairs of fields must not be swapped.
    internal_static_ru_selnetec_configuration_proto_Element_CacheParamsEntry_descriptor =
      internal_static_ru_selnetec_configuration_proto_Element_descriptor.getNestedTypes().get(0);
    internal_static_ru_selnetec_configuration_proto_Element_CacheParamsEntry_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_ru_selnetec_configuration_proto_Element_CacheParamsEntry_descriptor,
        new String[] { "Key", "Value", });
    // Configuration is at index 2 with nine field names. Its Children field refers back to
    // Element, which only resolves correctly because the whole file is linked in one build.
    internal_static_ru_selnetec_configuration_proto_Configuration_descriptor =
      getDescriptor().getMessageTypes().get(2);
    internal_static_ru_selnetec_configuration_proto_Configuration_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_ru_selnetec_configuration_proto_Configuration_descriptor,
        new String[] { "ConfigurationId", "Template", "Children", "Conditions", "Bindings", "DatasetIds", "MainDatasetId", "Priority", "Events", });
    // Event, Action and Condition follow at indices 3, 4 and 5, with three, four and two field
    // names respectively.
    internal_static_ru_selnetec_configuration_proto_Event_descriptor =
      getDescriptor().getMessageTypes().get(3);
    internal_static_ru_selnetec_configuration_proto_Event_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_ru_selnetec_configuration_proto_Event_descriptor,
        new String[] { "Type", "Actions", "Bindings", });
    internal_static_ru_selnetec_configuration_proto_Action_descriptor =
      getDescriptor().getMessageTypes().get(4);
    internal_static_ru_selnetec_configuration_proto_Action_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_ru_selnetec_configuration_proto_Action_descriptor,
        new String[] { "Type", "Bindings", "Conditions", "Children", });
    internal_static_ru_selnetec_configuration_proto_Condition_descriptor =
      getDescriptor().getMessageTypes().get(5);
    internal_static_ru_selnetec_configuration_proto_Condition_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_ru_selnetec_configuration_proto_Condition_descriptor,
        new String[] { "Operator", "Bindings", });
    // Dataset is at index 6 and has six field names. Its own cache_params entry type is fetched
    // from Dataset's nested types, not Element's.
    internal_static_ru_selnetec_configuration_proto_Dataset_descriptor =
      getDescriptor().getMessageTypes().get(6);
    internal_static_ru_selnetec_configuration_proto_Dataset_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_ru_selnetec_configuration_proto_Dataset_descriptor,
        new String[] { "DatasetId", "Rows", "CachePolicy", "Revision", "Keys", "CacheParams", });
    // Dataset's nested type 0 is its CacheParamsEntry, with its own Key and Value accessor table.
    internal_static_ru_selnetec_configuration_proto_Dataset_CacheParamsEntry_descriptor =
      internal_static_ru_selnetec_configuration_proto_Dataset_descriptor.getNestedTypes().get(0);
    internal_static_ru_selnetec_configuration_proto_Dataset_CacheParamsEntry_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_ru_selnetec_configuration_proto_Dataset_CacheParamsEntry_descriptor,
        new String[] { "Key", "Value", });
    // DatasetRow at index 7 has a single field, so its name array has one entry.
    internal_static_ru_selnetec_configuration_proto_DatasetRow_descriptor =
      getDescriptor().getMessageTypes().get(7);
    internal_static_ru_selnetec_configuration_proto_DatasetRow_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_ru_selnetec_configuration_proto_DatasetRow_descriptor,
        new String[] { "Fields", });
    // Binding is the last top-level type, at index 8. Any type appended to the data would come
    // after it.
    internal_static_ru_selnetec_configuration_proto_Binding_descriptor =
      getDescriptor().getMessageTypes().get(8);
    internal_static_ru_selnetec_configuration_proto_Binding_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_ru_selnetec_configuration_proto_Binding_descriptor,
        new String[] { "Type", "Value", "Index", });
    // Touches ConstantsProto once more after all tables are built. Its descriptor was already
    // built as the dependency above, and the returned value is not used.
    ru.selnetec.configuration.proto.ConstantsProto.getDescriptor();
  }

  /**
   * The class only holds static state, so no instance can be created.
   */
  private ConfigurationProto() {}
  /**
   * The cast is what selects the ExtensionRegistryLite overload. Without it, overload resolution
   * would pick this same method and recurse until the stack overflows.
   */
  public static void registerAllExtensions(
      ExtensionRegistry registry) {
    registerAllExtensions(
        (ExtensionRegistryLite) registry);
  }
  /**
   * Because a static method call triggers class initialization, an outside caller always receives
   * the descriptor built in the static block.
   */
  public static Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }

  /**
   * Adds nothing to the registry, so calling it with any registry leaves that registry unchanged.
   */
  public static void registerAllExtensions(
      ExtensionRegistryLite registry) {
  }
}
