/*
 * Holds one record: a field name, a module name, a function name, numVParams, an int code for the
 * return type and one per parameter, the FieldNode, and an isEmbedded flag. Each value is set once
 * in the constructor. It is read through the public final fields or the matching getters.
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
    public final int[] paramTypes;
    public final FieldNode field;
    public final boolean isEmbedded;

    /**
     * Package-private, so only code in the invoke package creates entries. paramTypes is stored as
     * given, so the caller's array and the one returned by getParamTypes are the same instance.
     */
    InvokeFieldEntry(@NotNull String fieldName,
                     @NotNull String moduleName,
                     @NotNull String functionName,
                     int numVParams,
                     int returnType,
                     int[] paramTypes,
                     @NotNull FieldNode field,
                     boolean isEmbedded) {
        this.fieldName = fieldName;
        this.moduleName = moduleName;
        this.functionName = functionName;
        this.numVParams = numVParams;
        this.returnType = returnType;
        this.paramTypes = paramTypes;
        this.field = field;
        this.isEmbedded = isEmbedded;
    }

    @NotNull
    public String getFieldName() {
        return fieldName;
    }

    @NotNull
    public String getModuleName() {
        return moduleName;
    }

    @NotNull
    public String getFunctionName() {
        return functionName;
    }

    public int getNumVParams() {
        return numVParams;
    }

    public int getReturnType() {
        return returnType;
    }

    public int[] getParamTypes() {
        return paramTypes;
    }

    @NotNull
    public FieldNode getField() {
        return field;
    }

    public boolean isEmbedded() {
        return isEmbedded;
    }
}
