/*
 * Wraps another Property so that reading it fails with a user-facing CommandException when no
 * value is configured. Loading, saving and defaults are passed through to the wrapped property.
 * Callers use isPresent to test for a value without risking that exception, and get to obtain a
 * value they require.
 */
package io.moderne.cli.config;

import io.moderne.cli.CommandException;
import io.moderne.cli.RepositoryDirectory;
import io.moderne.organizations.RepositorySpec;

import java.nio.file.Path;
import java.util.Arrays;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.fusesource.jansi.Ansi;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

@RequiredArgsConstructor
@Getter
public class RequiredProperty<T> extends Property<T> {
    private final Property<T> property;
    private final String notConfiguredMessage;
    private final String[] fixSuggestions;

    public boolean isPresent() {
        // The cast picks the RepositoryDirectory overload; a bare null would be ambiguous between
        // the two single-argument isPresent methods.
        return isPresent((RepositoryDirectory) null);
    }

    public boolean isPresent(@Nullable RepositoryDirectory repository) {
        // Calls the superclass getters rather than this class's get, so a missing value yields
        // false instead of throwing. A repository-local value is checked first, then the value
        // from super.get().
        return (repository != null && super.getLocal(repository) != null) || super.get() != null;
    }

    public final boolean isPresent(@Nullable RepositorySpec<RepositoryDirectory.Partition> repositorySpec) {
        return isPresent(repositorySpec == null ? null : repositorySpec.getMaterialized().getDirectory());
    }

    @NonNull
    @Override
    public T get() {
        return check(super.get());
    }

    @NonNull
    @Override
    public T get(@Nullable RepositoryDirectory repository) {
        return check(super.get(repository));
    }

    @NonNull
    @Override
    public final T get(@Nullable RepositorySpec<RepositoryDirectory.Partition> repositorySpec) {
        return check(super.get(repositorySpec));
    }

    /**
     * Returns the value unchanged when non-null. Otherwise it throws a CommandException whose
     * message and each fix suggestion are rendered as Ansi markup, with the stack trace hidden.
     */
    public T check(@Nullable T value) {
        if (value == null) {
            throw CommandException
                    .builder(Ansi.ansi().render(notConfiguredMessage))
                    .suggest(Arrays.stream(fixSuggestions)
                            .map(it -> Ansi.ansi().render(it).toString())
                            .toArray(String[]::new))
                    .showStack(false)
                    .build();
        }
        return value;
    }

    /**
     * Reading and writing the config file is delegated to the wrapped property, so the requirement
     * check adds no storage of its own.
     */
    @Override
    protected @Nullable T load(Path configFile) {
        return property.load(configFile);
    }

    @Override
    protected void save(@Nullable T value, Path configFile) {
        property.save(value, configFile);
    }

    @Override
    public @Nullable T getDefault() {
        return property.getDefault();
    }

    public static <T> RequiredProperty<T> require(Property<T> property, String notConfiguredMessage, String... fixSuggestions) {
        return new RequiredProperty<>(property, notConfiguredMessage, fixSuggestions);
    }
}
