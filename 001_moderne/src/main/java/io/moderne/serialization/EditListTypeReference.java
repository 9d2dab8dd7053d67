/*
 * Carries the full List<Edit> generic type to Jackson for reading.
 */
package io.moderne.serialization;

import com.fasterxml.jackson.core.type.TypeReference;

import io.moderne.serialization.ModerneLargeSourceSet.Edit;

import java.util.List;

final class EditListTypeReference extends TypeReference<List<Edit>> {
}
