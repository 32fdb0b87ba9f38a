/*
 * Lookup of a feature by name, returned as an Optional.
 */
package io.karma.jvn.feature;

import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IFeatureContext {
    @NotNull Optional<IFeature<?>> getFeature(final @Nullable String name);
}
