/*
 * Generates accessor methods for String-like fields annotated with Marshal, in two passes over
 * each class. preProcess scans the fields, rejects primitive ones and records the remaining names
 * under the class type in a shared map. process then reads that map for the same type, builds a
 * private set/get pair for each recorded field and puts them in front of the class's existing
 * methods. preProcess must therefore run for a type before process can do anything for it, and the
 * class runs after MarshalMethodProcessor.
 */
package io.karma.jvn.feature.marshal;

import io.karma.jvn.JVNRuntime;
import io.karma.jvn.asm.Types;
import io.karma.jvn.feature.AbstractClassProcessor;
import io.karma.jvn.feature.AfterProcessor;
import io.karma.jvn.util.ASMUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.jetbrains.annotations.NotNull;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodNode;

@AfterProcessor(MarshalMethodProcessor.class)
public final class MarshalFieldProcessor extends AbstractClassProcessor<MarshalFeature> {
    /**
     * Marshalled field names per owning class type; preProcess adds to it, process only reads it,
     * and entries are never removed.
     */
    private final HashMap<Type, HashSet<String>> marshalledFields = new HashMap<>();

    @NotNull
    private static MethodNode generateSetMethod(final @NotNull FieldNode field) {
        final var result = new MethodNode(Opcodes.ASM5);
        final Type fieldType = Type.getType(field.desc);
        // Setter type is void with one parameter of the field's type, e.g. (Ljava/lang/String;)V
        // for sField.
        final Type methodType = Type.getMethodType(Type.VOID_TYPE, fieldType);
        result.access = ASMUtils.makePrivate(field.access);
        // For field sField this gives the name _set_sField.
        result.name = String.format("_set_%s", field.name);
        result.desc = methodType.getDescriptor();
        result.instructions = generateSetInstructions(field);
        result.maxLocals = -1;
        result.maxStack = -1;
        return result;
    }

    @NotNull
    private static InsnList generateSetInstructions(final @NotNull FieldNode field) {
        final var result = new InsnList();
        // The setter body is a bare RETURN, so the argument is not stored anywhere.
        result.add(new InsnNode(Opcodes.RETURN));
        return result;
    }

    @NotNull
    private static MethodNode generateGetMethod(final @NotNull FieldNode field) {
        final var result = new MethodNode(Opcodes.ASM5);
        final Type fieldType = Type.getType(field.desc);
        // Getter type takes no parameters and returns the field's type, e.g. ()Ljava/lang/String;
        // for sField.
        final Type methodType = Type.getMethodType(fieldType);
        result.access = ASMUtils.makePrivate(field.access);
        result.name = String.format("_get_%s", field.name);
        result.desc = methodType.getDescriptor();
        result.instructions = generateGetInstructions(field);
        result.maxLocals = -1;
        result.maxStack = -1;
        return result;
    }

    @NotNull
    private static InsnList generateGetInstructions(final @NotNull FieldNode field) {
        final var result = new InsnList();
        final Type fieldType = Type.getType(field.desc);
        // A value is pushed only for non-void types, so the getter returns the default autoDefault
        // gives for the field type rather than reading the field.
        if (!fieldType.equals(Type.VOID_TYPE)) {
            result.add(ASMUtils.autoDefault(fieldType));
        }
        result.add(ASMUtils.autoReturn(fieldType));
        return result;
    }

    @Override
    public void preProcess(final @NotNull Type type, final @NotNull ClassNode clazz) {
        final var fields = clazz.fields;
        for (final var field : fields) {
            if (!ASMUtils.hasAnnotation(field, Types.Annotations.MARSHAL)) {
                continue;
            }
            final var fieldType = Type.getType(field.desc);
            // A single primitive field marked Marshal aborts the whole scan with a
            // RuntimeException.
            if (ASMUtils.isPrimitive(fieldType)) {
                throw new RuntimeException(
                        String.format("Cannot marshal primitive field %s in %s", field.name, clazz.name));
            }
            // The set drops duplicate names, and a type gets an entry only once it has a
            // marshalled field, so process can skip other classes with containsKey.
            marshalledFields.computeIfAbsent(type, key -> new HashSet<>()).add(field.name);
            JVNRuntime.LOGGER.debug("Found marshalled field {}#{} : {}", clazz.name, field.name, field.desc);
        }
    }

    @Override
    public boolean process(final @NotNull Type type, final @NotNull ClassNode clazz) {
        if (!marshalledFields.containsKey(type)) {
            return false;
        }
        final var marshalledFieldNames = marshalledFields.get(type);
        final var fields = clazz.fields;
        final var methodBuffer = new ArrayList<MethodNode>();
        // A recorded type whose class now has no fields yields no methods and reports no change.
        if (fields == null || fields.isEmpty()) {
            JVNRuntime.LOGGER.warn("Tried to process class with no fields, this shouldn't happen");
            return false;
        }
        for (final var field : fields) {
            if (!marshalledFieldNames.contains(field.name)) {
                continue;
            }
            // Each matching field adds its setter, then its getter.
            methodBuffer.add(generateSetMethod(field));
            methodBuffer.add(generateGetMethod(field));
        }
        // No recorded name matched a current field, so the class is left as is.
        if (methodBuffer.isEmpty()) {
            return false;
        }
        // Generated methods come first and the existing ones follow, in a new list that replaces
        // clazz.methods.
        if (clazz.methods != null) {
            methodBuffer.addAll(clazz.methods);
        }
        clazz.methods = methodBuffer;
        // True tells the caller the class was modified.
        return true;
    }
}
