@NullMarked
package io.moderne.gradle;

import org.jspecify.annotations.NullMarked;
