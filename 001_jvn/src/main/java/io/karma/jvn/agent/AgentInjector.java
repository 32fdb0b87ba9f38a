package io.karma.jvn.agent;

import io.karma.jvn.JVNRuntime;
import io.karma.jvn.asm.ReadWriteTransformer;

import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;

import net.bytebuddy.agent.ByteBuddyAgent;

/**
 * Hooks the features' class processors into class loading.
 */
public final class AgentInjector {
    private AgentInjector() {
    }

    /**
     * Attaches an agent to this JVM and installs a transformer that runs the processors of every
     * feature, in feature order, on each class loaded afterwards. Excluded classes are left alone.
     */
    public static void inject() {
        final var transformer = new ReadWriteTransformer();
        for (final var feature : JVNRuntime.getFeatures()) {
            for (final var processor : feature.getProcessors()) {
                transformer.addMutator(ctx -> {
                    final var startTime = System.nanoTime();
                    final var result = processor.process(ctx.getType(), ctx.getClassNode());
                    ctx.setLastTime(System.nanoTime() - startTime);
                    ctx.setResult(result);
                    if (result) {
                        JVNRuntime.markClassModified(feature, processor, ctx.getType());
                    }
                });
            }
        }
        ByteBuddyAgent.install().addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(final ClassLoader loader, final String className,
                                    final Class<?> classBeingRedefined, final ProtectionDomain protectionDomain,
                                    final byte[] classBytes) {
                if (className == null || JVNRuntime.getExclusions().stream().anyMatch(className::startsWith)) {
                    return null;
                }
                return transformer.transform(loader, className, classBeingRedefined, protectionDomain, classBytes);
            }
        });
    }
}
