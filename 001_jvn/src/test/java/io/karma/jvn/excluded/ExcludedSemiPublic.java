/*
 * Carries SemiPublic under the excluded package, so it stays non-public when loaded.
 */
package io.karma.jvn.excluded;

import io.karma.jvn.SemiPublic;

@SemiPublic
final class ExcludedSemiPublic {
}
