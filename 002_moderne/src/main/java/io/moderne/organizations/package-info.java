/**
 * Makes types in this package non-null by default under JSpecify.
 */
@NullMarked
package io.moderne.organizations;

import org.jspecify.annotations.NullMarked;
