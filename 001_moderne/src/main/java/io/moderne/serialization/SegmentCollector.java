package io.moderne.serialization;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;

import org.dorlerio.SourceFile;

/**
 * Cuts a stream of source files into segments of at most {@code segmentSize} files, handing each
 * to the consumer as soon as it is full and the last, shorter one at the end. Only the current
 * segment is held in memory.
 */
class SegmentCollector implements Collector<SourceFile, List<SourceFile>, Void> {
    private final int segmentSize;
    private final Consumer<List<SourceFile>> onSegment;

    SegmentCollector(int segmentSize, Consumer<List<SourceFile>> onSegment) {
        this.segmentSize = segmentSize;
        this.onSegment = onSegment;
    }

    @Override
    public Supplier<List<SourceFile>> supplier() {
        return ArrayList::new;
    }

    @Override
    public BiConsumer<List<SourceFile>, SourceFile> accumulator() {
        return (segment, sourceFile) -> {
            segment.add(sourceFile);
            if (segment.size() == segmentSize) {
                onSegment.accept(new ArrayList<>(segment));
                segment.clear();
            }
        };
    }

    @Override
    public BinaryOperator<List<SourceFile>> combiner() {
        return (left, right) -> {
            throw new UnsupportedOperationException("Segments are cut from a sequential stream");
        };
    }

    @Override
    public Function<List<SourceFile>, Void> finisher() {
        return segment -> {
            if (!segment.isEmpty()) {
                onSegment.accept(segment);
            }
            return null;
        };
    }

    @Override
    public Set<Characteristics> characteristics() {
        return Collections.emptySet();
    }
}
