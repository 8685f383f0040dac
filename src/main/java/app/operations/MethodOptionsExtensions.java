/*
 * Declares the operationInfo extension on protobuf MethodOptions, holding an OperationInfo message
 * under field number 1049, and adds it to a registry on request. The extension must be registered
 * before MethodOptions are parsed. Otherwise field 1049 is kept as an unknown field instead of
 * being read as OperationInfo.
 */
package app.operations;

import com.google.longrunning.OperationInfo;
import com.google.protobuf.DescriptorProtos;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.WireFormat;

/**
 * 包含 MethodOptions 的 operation_info 扩展。
 */
public final class MethodOptionsExtensions {
    public static final int OPERATION_INFO_FIELD_NUMBER = 1049;

    /**
     * The default OperationInfo is what callers get when the extension is not set. The enum map is
     * null because the field is a message, not an enum.
     */
    public static final GeneratedMessageLite.GeneratedExtension<
            DescriptorProtos.MethodOptions, OperationInfo> operationInfo =
            GeneratedMessageLite.newSingularGeneratedExtension(
                    DescriptorProtos.MethodOptions.getDefaultInstance(),
                    OperationInfo.getDefaultInstance(),
                    OperationInfo.getDefaultInstance(),
                    null,
                    OPERATION_INFO_FIELD_NUMBER,
                    WireFormat.FieldType.MESSAGE,
                    OperationInfo.class);

    private MethodOptionsExtensions() {
    }

    public static void registerAllExtensions(ExtensionRegistryLite registry) {
        registry.add(operationInfo);
    }
}
