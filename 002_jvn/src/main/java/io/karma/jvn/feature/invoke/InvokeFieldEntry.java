/*
 * Immutable record of one field's invoke data: names for the field, module and function, a count
 * of variable parameters, a return type, parameter types as ints, and the ASM FieldNode itself.
 * Values are exposed both as public final fields and through getters. Only code in this package
 * can call the constructor.
 */
package io.karma.jvn.feature.invoke;

import org.jetbrains.annotations.NotNull;
import org.objectweb.asm.tree.FieldNode;

public final class InvokeFieldEntry {
    public final String fieldName;
    public final String moduleName;
    public final String functionName;
    public final int numVParams;
    public final int returnType;
    /**
     * Final only fixes the reference; the elements of the array can still change.
     */
    public final int[] paramTypes;
    public final FieldNode field;

    InvokeFieldEntry(
            final @NotNull String fieldName,
            final @NotNull String moduleName,
            final @NotNull String functionName,
            final int numVParams,
            final int returnType,
            final int[] paramTypes,
            final @NotNull FieldNode field) {
        this.fieldName = fieldName;
        this.moduleName = moduleName;
        this.functionName = functionName;
        this.numVParams = numVParams;
        this.returnType = returnType;
        // The array reference passed in is stored as is, so the caller and this entry share one
        // array.
        this.paramTypes = paramTypes;
        this.field = field;
    }

    public @NotNull String getFieldName() {
        return fieldName;
    }

    public @NotNull String getModuleName() {
        return moduleName;
    }

    public @NotNull String getFunctionName() {
        return functionName;
    }

    public int getNumVParams() {
        return numVParams;
    }

    public int getReturnType() {
        return returnType;
    }

    /**
     * Returns the stored array itself, so changes made through it show up in this entry.
     */
    public int[] getParamTypes() {
        return paramTypes;
    }

    public @NotNull FieldNode getField() {
        return field;
    }
}
