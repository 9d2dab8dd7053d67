/**
 * Makes parameters and return values in this package non-null by default.
 */
@NonNullApi
package io.moderne.gradle.isolated;

import org.gradle.api.NonNullApi;
