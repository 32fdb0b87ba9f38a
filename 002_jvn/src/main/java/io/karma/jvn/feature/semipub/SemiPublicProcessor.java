/*
 * Widens access flags for classes marked with the semi-public annotation and for members marked on
 * their own. When the class itself carries the annotation, the class, every method and every field
 * go through ASMUtils.makePublic whatever their own annotations; otherwise only annotated methods
 * and fields do. Each changed flag set is written back into the ClassNode and logged, and process
 * returns true when at least one flag changed. preProcess does nothing, so all the work happens in
 * the single process pass.
 */
package io.karma.jvn.feature.semipub;

import io.karma.jvn.JVNRuntime;
import io.karma.jvn.asm.Types;
import io.karma.jvn.feature.AbstractClassProcessor;
import io.karma.jvn.util.ASMUtils;

import org.jetbrains.annotations.NotNull;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;

public final class SemiPublicProcessor extends AbstractClassProcessor<SemiPublicFeature> {
    /**
     * Package-private, so only SemiPublicFeature in this package creates the instance it
     * registers.
     */
    SemiPublicProcessor() {}

    @Override
    public synchronized void preProcess(@NotNull final Type type, @NotNull final ClassNode classNode) {
    }

    @Override
    public synchronized boolean process(@NotNull final Type type, @NotNull final ClassNode classNode) {
        final var methods = classNode.methods;
        final var fields = classNode.fields;
        // Scratch values reused for the class, then each method and field; comparing old and new
        // decides whether anything is written or logged.
        int oldAccess, newAccess;
        var result = false;
        // Class-level path: it covers all members and returns early, so member annotations are
        // never consulted for such a class.
        if (ASMUtils.hasAnnotation(classNode, Types.Annotations.SEMI_PUBLIC)) {
            oldAccess = classNode.access;
            newAccess = ASMUtils.makePublic(oldAccess);
            if (oldAccess != newAccess) {
                classNode.access = newAccess;
                // Formats flags as hex with at least two digits, for example 0x1 prints as 0x01
                // and 0x21 stays 0x21; wider values print more digits.
                final var oldAccStr = String.format("0x%02X", oldAccess);
                final var newAccStr = String.format("0x%02X", newAccess);
                JVNRuntime.LOGGER.debug("Found semi-public class {}, changed access from {} to {}", classNode.name,
                        oldAccStr, newAccStr);
                result = true;
            }
            for (final var method : methods) {
                oldAccess = method.access;
                newAccess = ASMUtils.makePublic(oldAccess);
                // Members that makePublic leaves unchanged are skipped, so they neither set result
                // nor produce a log line.
                if (oldAccess == newAccess) {
                    continue;
                }
                method.access = newAccess;
                final var oldAccStr = String.format("0x%02X", oldAccess);
                final var newAccStr = String.format("0x%02X", newAccess);
                JVNRuntime.LOGGER.debug("Found semi-public method {}#{}{}, changed access from {} to {}",
                        classNode.name, method.name, method.desc, oldAccStr, newAccStr);
                result = true;
            }
            for (final var field : fields) {
                oldAccess = field.access;
                newAccess = ASMUtils.makePublic(oldAccess);
                if (oldAccess == newAccess) {
                    continue;
                }
                field.access = newAccess;
                final var oldAccStr = String.format("0x%02X", oldAccess);
                final var newAccStr = String.format("0x%02X", newAccess);
                JVNRuntime.LOGGER.debug("Found semi-public field {}#{}, changed access from {} to {}", classNode.name,
                        field.name, oldAccStr, newAccStr);
                result = true;
            }
            return result;
        }
        // Member-level path, reached only when the class lacks the annotation: a method or field
        // is widened only if it carries the annotation itself.
        for (final var method : methods) {
            if (!ASMUtils.hasAnnotation(method, Types.Annotations.SEMI_PUBLIC)) {
                continue;
            }
            oldAccess = method.access;
            newAccess = ASMUtils.makePublic(oldAccess);
            if (oldAccess == newAccess) {
                continue;
            }
            method.access = newAccess;
            final var oldAccStr = String.format("0x%02X", oldAccess);
            final var newAccStr = String.format("0x%02X", newAccess);
            JVNRuntime.LOGGER.debug("Found semi-public method {}#{}{}, changed access from {} to {}", classNode.name,
                    method.name, method.desc, oldAccStr, newAccStr);
            result = true;
        }
        for (final var field : fields) {
            if (!ASMUtils.hasAnnotation(field, Types.Annotations.SEMI_PUBLIC)) {
                continue;
            }
            oldAccess = field.access;
            newAccess = ASMUtils.makePublic(oldAccess);
            if (oldAccess == newAccess) {
                continue;
            }
            field.access = newAccess;
            final var oldAccStr = String.format("0x%02X", oldAccess);
            final var newAccStr = String.format("0x%02X", newAccess);
            JVNRuntime.LOGGER.debug("Found semi-public field {}#{}, changed access from {} to {}", classNode.name,
                    field.name, oldAccStr, newAccStr);
            result = true;
        }
        // False when nothing carried the annotation or makePublic changed no annotated element.
        return result;
    }
}
